/*
 * Exercises the real-time speech tab with Robolectric's shadow speech recognizer and
 * text-to-speech, plus a mock server for login, plan status and AI translation. setUp starts the
 * server and installs a dispatcher that answers by exact path and records every translate-text
 * body in aiBodies, so tests can count AI calls. openRealtime grants the microphone and registers
 * a recognition service before it opens the tab. say feeds recognized text through the newest
 * recognizer, while commit skips the recognizer; both wait for realtimeLoading to clear before the
 * test reads entries.
 */
package com.brivemex.app

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RealtimeTabTest : AppTest() {
    /**
     * Every translate-text body in arrival order; an empty list means no AI request was made.
     */
    private val aiBodies = CopyOnWriteArrayList<String>()
    private val entries get() = vm.now.realtimeResults

    @Before
    fun setUp() {
        server.start()
        vm.useServer(server)
        server.dispatcher = object : Dispatcher() {
            // Login answers with a free plan, while me reports an active paid plan with AI allowed
            // and 3 uses this month; loginPaid waits for the latter.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/auth/login" -> json("""{"token":"t1","user":{"username":"amy","plan":"free"}}""")
                "/api/auth/me" -> json("""{"user":{"username":"amy","plan":"paid"},"plan":{"plan":"paid","paidActive":true,"canUseAi":true,"monthUsed":3}}""")
                // 402 / 500 for those words, else a translation
                "/api/translate-text" -> request.body.readUtf8().also { aiBodies += it }.let { body ->
                    when {
                        "quota" in body || "menu" in body -> json("""{"error":"quota"}""", 402)
                        "broken" in body -> json("{}", 500)
                        else -> json("""{"text":"x","translations":{"en":"See you!","ja":"またね"}}""")
                    }
                }
                else -> json("{}", 404)
            }
        }
    }

    private fun openRealtime(withRecognizer: Boolean = true, micGranted: Boolean = true) {
        // Grants RECORD_AUDIO on the shadow application unless the test wants the permission
        // prompt.
        if (micGranted) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        if (withRecognizer) {
            // Registers a service answering the RecognitionService interface, so the device counts
            // as having speech recognition; without it the tab reports no support.
            val cn = ComponentName("com.example.speech", "com.example.speech.Recognizer")
            val pm = shadowOf(rule.activity.packageManager)
            pm.addServiceIfNotPresent(cn)
            pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        // The tab row scrolls, so the tab is brought into view before the click.
        rule.onNodeWithText(AppTab.Realtime.title).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun startListening() {
        rule.onNodeWithText("开始实时语音").performClick()
        rule.waitForIdle()
    }

    private fun say(text: String) {
        // The recognizer created by the latest start of listening; it is null if none was made.
        val sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        rule.runOnIdle {
            // Delivers a results bundle whose only recognition is the given text, the way a
            // recognizer reports a finished utterance.
            shadowOf(sr).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
            })
        }
        idleUntil { !vm.now.realtimeLoading }
    }

    private fun commit(text: String) {
        vm.commitRealtimeUtterance(text)
        idleUntil { !vm.now.realtimeLoading }
    }

    /**
     * Scrolls the lazy results list to a node with that text and fails if there is none, so it
     * doubles as an existence check.
     */
    private fun shown(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun loginPaid() {
        vm.login("amy", "secret1")
        // Waits for the paid plan reported by me, not just for login, since the AI switch depends
        // on paidActive.
        idleUntil { vm.now.plan?.paidActive == true && !vm.now.authBusy }
    }

    @Test
    fun spokenWordsUseOfflineDictionaryWithLanguageRows() {
        openRealtime()
        rule.onNode(isToggleable()).assertIsNotEnabled() // AI switch: not paid
        vm.setRealtimeAiOn(true) // a stale "on" must still not reach the AI for a free user
        rule.onAllNodesWithText("日语")[0].performClick() // source row
        rule.onAllNodesWithText("日语")[1].performClick() // target row
        // Japanese becomes the source, and choosing it as a target adds it next to the default
        // English rather than replacing it.
        assertEquals("ja", vm.now.sourceLang)
        assertEquals(listOf("en", "ja"), vm.now.selectedLangs)
        startListening()
        // Recognition starts with the source language's locale tag.
        val intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent
        assertEquals("ja-JP", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        say("menu")
        shown("メニュー")
        shown("离线词典（无需网络）")
        // An unknown word gives an entry with no translations and a Pro hint, with no AI call.
        say("xyzzy")
        shown("离线词库未收录该词；开通 Pro 后可 AI 联网翻译")
        assertEquals(listOf("menu", "xyzzy"), entries.map { it.source })
        assertEquals(emptyMap<String, String>(), entries[1].translations)
        // newest first on screen
        val cards = rule.onAllNodes(hasText("menu") or hasText("xyzzy"))
        cards[0].assert(hasText("xyzzy"))
        // A free user never reaches the AI, even with the switch forced on.
        assertEquals(emptyList<String>(), aiBodies)

        // Scrolls back to the top, where the language rows are.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        rule.onAllNodesWithText("英文")[0].performClick() // another source while listening
        rule.waitForIdle()
        // Changing the source while listening restarts recognition with the new locale.
        val next = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent
        assertEquals("en-US", next.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun paidPlanWithAiSwitchTranslatesOnlineAndCaches() {
        loginPaid()
        openRealtime()
        rule.onNodeWithText("Pro 可用（月度 AI 额度 3/5000 次）").assertExists()
        startListening()
        say("good morning") // switch still off: offline hint only, no request
        assertEquals("离线未收录该词，AI 翻译可用（请开启 AI 开关）", entries.last().note)
        assertEquals(emptyList<String>(), aiBodies)

        // The paid user now turns the switch on through the UI.
        rule.onNode(isToggleable()).performClick()
        idleUntil { vm.now.realtimeAiOn }
        say("see you")
        shown("AI 翻译")
        shown("See you!")
        // Only the spoken text and the selected target language are sent.
        assertEquals("""{"text":"see you","langs":["en"]}""", aiBodies.single())

        commit("see you") // the recognizer drops an immediate repeat, so commit directly
        // The repeat is served from the cache of the earlier AI reply, with both languages, and
        // aiBodies stays at one.
        assertEquals("已缓存（离线可用）", entries.last().note)
        assertEquals(mapOf("en" to "See you!", "ja" to "またね"), entries.last().translations)
        assertEquals(1, aiBodies.size)
    }

    @Test
    fun aiErrorsFallBackToOfflineDictionary() {
        loginPaid()
        openRealtime()
        vm.setRealtimeAiOn(true)
        // A body containing "quota" gets a 402: the entry keeps no translations and shows the
        // quota note.
        commit("quota")
        assertEquals("AI 额度已用完（今日/本月），请查看方案状态", entries.last().note)
        assertEquals(emptyMap<String, String>(), entries.last().translations)
        commit("menu") // 402 too, but the dictionary has it: its note replaces the quota text
        assertEquals("离线词典（无需网络）", entries.last().note)
        assertEquals("メニュー", entries.last().translations["ja"])
        // A 500 falls back with the failure note.
        commit("broken")
        assertEquals("AI 翻译失败，已回退离线", entries.last().note)
        // Three AI calls: quota, menu and broken each reached the server even though each failed.
        assertEquals(3, aiBodies.size)
        vm.setRealtimeAiOn(false)
        // 3 + 20 = 23 commits but a size of 20 shows the list keeps the newest 20, oldest first:
        // the three earlier entries were dropped from the front, leaving w0 first and w19 last.
        repeat(20) { commit("w$it") }
        assertEquals(20, entries.size)
        assertEquals("w19", entries.last().source)
        assertEquals("w0", entries.first().source)
    }

    @Test
    fun listenButtonAsksForMicPermissionFirst() {
        openRealtime(micGranted = false)
        startListening()
        // The click requested the permission instead of creating a recognizer.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shown("需要录音权限才能使用语音识别")
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertFalse(vm.now.realtimeListening)

        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.runOnIdle {
            // Replays the activity's permission callback with the same request code and a granted
            // result, which clears the notice.
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.onNodeWithText("需要录音权限才能使用语音识别").assertDoesNotExist()
        startListening()
        assertEquals(true, vm.now.realtimeListening)
        say("menu")
        assertEquals(listOf("menu"), entries.map { it.source })

        val refused = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // An insufficient-permissions error stops listening.
        rule.runOnIdle { shadowOf(refused).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) }
        assertFalse(vm.now.realtimeListening)
        startListening() // listens again with a new recognizer
        assertNotSame(refused, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun deviceWithoutRecognitionServiceSaysSo() {
        openRealtime(withRecognizer = false)
        rule.onNodeWithText("此设备不支持语音识别").assertExists()
        rule.onNodeWithText("开始实时语音").assertDoesNotExist()
        assertFalse(vm.now.realtimeSupported)
    }

    @Test
    fun autoSpeakReadsFirstTranslatedTargetAndClearEmptiesList() {
        openRealtime()
        rule.onAllNodesWithText("日语")[1].performClick() // targets: en, ja; menu has no en
        // Turns auto-speak on, finding the control by its content description.
        rule.onNodeWithContentDescription("自动朗读").performClick()
        startListening()
        say("menu")
        rule.waitForIdle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // menu has no English translation, so the first translated target, Japanese, is spoken
        // with QUEUE_FLUSH, which drops anything already queued.
        assertEquals("メニュー", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)

        // The clear button sits in the results header; scrolling to it first composes it.
        shown("清空")
        rule.onNodeWithText("清空").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Any>(), entries)
        // With no entries, the history heading is not shown.
        rule.onNodeWithText("翻译记录").assertDoesNotExist()
    }
}
