/*
 * Tests the scene-vocabulary tab: offline generation from chips, online generation when logged in,
 * export through a share chooser, tapping terms into the translate tab, speech playback and error
 * fallbacks. setUp points the view model at the mock server, serves the routes map through
 * server.route and keeps the recorded requests it returns in seen. generate clicks through tab,
 * chip and button, waits for a result and then scrolls the list to the given text. generateOnline
 * logs in through the same routes and installs a one-term AI reply before generating.
 */
package com.brivemex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class SceneTabTest : AppTest() {
    private val routes = ConcurrentHashMap<String, MockResponse>()
    /**
     * Assigned in setUp; paths() lists the recorded paths with their leading slash, as in
     * "/api/scene".
     */
    private lateinit var seen: List<RecordedRequest>
    private fun paths() = seen.map { it.path }

    @Before
    fun setUp() {
        vm.useServer(server)
        seen = server.route(routes)
    }

    private fun generate(scrollTo: String) {
        rule.onNodeWithText(AppTab.Scene.title).performClick()
        rule.onNodeWithText("机场").performClick()
        rule.onNodeWithText("生成场景词汇").performClick()
        idleUntil { vm.now.sceneResult != null }
        // Scrolls the vertically scrolling screen until the wanted text is composed.
        rule.onNode(keyIsDefined(VerticalScrollAxisRange)).performScrollToNode(hasText(scrollTo))
    }

    /** Logged in, the server answers one term row (so the last TextToSpeech made is that row's). */
    private fun generateOnline() {
        vm.loginVia(routes)
        routes["api/scene"] = json("""{"scene":"机场","emoji":"✈️","matchedLocalScene":false,"source":"ai",
            "langs":["en","ja"],"count":1,"terms":[{"en":"runway","zh":"跑道","translations":{"ja":"滑走路"}}]}""")
        generate("runway")
    }

    @Test
    fun chipFillsInputAndLoggedOutGeneratesOffline() {
        generate("boarding pass")
        assertEquals("机场", vm.now.sceneInput)
        // A substring match finds the source label inside the summary line.
        rule.onNodeWithText("来源：离线词库", substring = true).assertExists()
        assertFalse("/api/scene" in paths())
    }

    @Test
    fun loggedInGeneratesOnline() {
        generateOnline()
        rule.onNodeWithText("来源：AI 生成", substring = true).assertExists()
        val req = seen.single { it.path == "/api/scene" }
        // The body carries the chip's scene and only the default English target.
        assertEquals("""{"scene":"机场","langs":["en"]}""", req.body.readUtf8())
        assertEquals("Bearer t1", req.getHeader("Authorization"))
    }

    @Test
    fun exportSharesSceneTable() {
        generate("📤 导出场景词汇")
        rule.onNodeWithText("📤 导出场景词汇").performClick()
        // Export starts a chooser that wraps an ACTION_SEND intent whose text is the scene table.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Silences the deprecation warning on the single-argument getParcelableExtra.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The table opens with the scene line, the source line and a tab-separated English and
        // Chinese header, followed by the first offline term.
        assertTrue(text, text.startsWith("场景：✈️ 机场\n来源：离线词库\n\n【高频词汇】\n英文\t中文\nboarding pass\t登机牌\n"))
        assertTrue(text, "【常用句子】\n这是我的护照和登机牌。 (Here is my passport and boarding pass.)" in text)
    }

    @Test
    fun tappingTermLooksItUpInTranslateTab() {
        generate("boarding pass")
        rule.onNodeWithText("boarding pass").performClick()
        idleUntil { vm.now.translateResult != null }
        rule.onNodeWithText("翻译").assertExists()
        // The translate tab shows the offline source and the term's Chinese.
        rule.onNodeWithText("离线词典（无需网络）· 登机牌").assertExists()
    }

    @Test
    fun speakerButtonsSpeakThroughTts() {
        generateOnline()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        rule.onNodeWithContentDescription("播放英文").performClick()
        assertEquals(Locale.ENGLISH, tts.currentLanguage)
        rule.onNodeWithContentDescription("播放中文").performClick()
        assertEquals(Locale.SIMPLIFIED_CHINESE, tts.currentLanguage)
        // The third button plays the Japanese translation; the language is set before each press
        // speaks, and the spoken list records all three texts in order.
        rule.onNodeWithContentDescription("播放").performClick()
        assertEquals(Locale.JAPANESE, tts.currentLanguage)
        assertEquals(listOf("runway", "跑道", "滑走路"), tts.spokenTextList)
    }

    @Test
    fun sceneErrorsAndFallbacks() {
        routes["api/meta"] = json("{}") // meta fails: the chips come from the offline dictionary
        vm.loadMeta()
        idleUntil { !vm.now.metaLoading }
        // With meta failing, the offline fallback offers these three scenes as chips.
        assertEquals(listOf("机场", "酒店", "医院"), vm.now.scenes.map { it.name })
        rule.onNodeWithText(AppTab.Scene.title).performClick()
        rule.onNodeWithText("生成场景词汇").performClick()
        // Empty input shows a prompt and starts no generation.
        rule.onNodeWithText("请选择或输入场景").assertExists()
        vm.setSceneInput("火星基地")
        vm.generateScene()
        idleUntil { !vm.now.sceneLoading }
        rule.onNodeWithText("离线词库未收录该场景，请联网生成").assertExists()

        vm.loginVia(routes)
        // A 500 while logged in is tried online first and then falls back to the offline scene.
        routes["api/scene"] = MockResponse().setResponseCode(500)
        vm.setSceneInput("酒店")
        vm.generateScene()
        idleUntil { !vm.now.sceneLoading }
        assertEquals("offline", vm.now.sceneResult!!.source)
        assertTrue("/api/scene" in paths())

        // A 401 instead logs out and clears the result, showing the expiry message.
        routes["api/scene"] = MockResponse().setResponseCode(401)
        vm.generateScene()
        idleUntil { !vm.now.sceneLoading }
        rule.onNodeWithText("登录已过期，请重新登录").assertExists()
        assertEquals("登录已过期，请重新登录", vm.now.authError)
        assertFalse(vm.now.loggedIn)
        assertNull(vm.now.sceneResult)
    }
}
