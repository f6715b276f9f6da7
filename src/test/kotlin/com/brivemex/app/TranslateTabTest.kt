/*
 * Robolectric UI tests for the translate tab: the daily slang card, online and offline lookups,
 * their errors, and the lookup history. Before each test, meta is loaded from the mock server, a
 * route map is attached for the test to fill as it goes, and the translate tab is opened. The
 * tests act either through the Compose nodes or straight through the view model, then wait on the
 * view model's busy flags. They check what is on screen, the view-model state and the requests the
 * server recorded.
 */
package com.brivemex.app

import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

/**
 * A pro answer with every field filled; one test turns it into a non-pro answer by replacing the
 * pro flag.
 */
private const val SLANG = """{"date":"2026-01-01","pro":true,"slang":{"phrase":"break a leg","lang":"en","meaning":"祝好运",
"example":"Break a leg!","exampleZh":"祝你成功！","usageEn":"Said before a show","usageZh":"演出前说","origin":"Theatre","culture":"剧场迷信"}}"""

@RunWith(RobolectricTestRunner::class)
class TranslateTabTest : AppTest() {
    /**
     * The server's dispatcher reads this map on its own thread while the test writes to it, so a
     * concurrent map is used.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    private lateinit var seen: List<RecordedRequest>
    /**
     * Terms from the history, newest first.
     */
    private fun history() = vm.now.translateHistory.map { it.term }

    @Before
    fun setUp() {
        vm.useServer(server)
        seen = server.route(routes)
        idleUntil { !vm.now.slangBusy } // the start-up load against the default base URL
        // The tab is opened only after meta and the first slang load have settled.
        rule.onNodeWithText(AppTab.Translate.title).performClick()
    }

    /**
     * Replaces the slang answer, loads through the view model without the UI, and waits until the
     * load is done.
     */
    private fun loadSlang(body: MockResponse) {
        routes["api/slang/daily"] = body
        vm.loadDailySlang()
        idleUntil { !vm.now.slangBusy }
    }

    /**
     * Looks up without the UI; blank or unknown terms also end with the loading flag cleared.
     */
    private fun lookUp(term: String) {
        vm.setTranslateTerm(term)
        vm.translate()
        idleUntil { !vm.now.translateLoading }
    }

    @Test
    fun dailySlangCardLoadsExpandsAndSwitchesLanguage() {
        // The route is set before tapping refresh, because the request is answered from the map at
        // the moment it arrives.
        routes["api/slang/daily"] = json(SLANG)
        rule.onNodeWithContentDescription("刷新俚语").performClick()
        idleUntil { vm.now.dailySlang != null }
        assertEquals("/api/slang/daily", seen.last().path)
        rule.onNodeWithText("break a leg").assertExists()
        rule.onNodeWithText("查看释义 ▼").performClick()
        listOf("祝好运", "Said before a show", "演出前说", "Break a leg!", "祝你成功！", "Theatre", "剧场迷信")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("收起释义 ▲").performClick()
        rule.onNodeWithText("祝好运").assertDoesNotExist()
        // Picking Japanese reloads the slang with lang=ja in the query; the recorded path keeps
        // the query, but the route key does not.
        rule.onNodeWithText("每日推荐").performClick()
        rule.onNodeWithText("日语").performClick()
        idleUntil { !vm.now.slangBusy }
        assertEquals("/api/slang/daily?lang=ja", seen.last().path)
        rule.onNodeWithText("日语").assertExists()
    }

    @Test
    fun slangErrorsAndNonProPlaceholder() {
        // A status error shows its code in the message, while a dropped connection gives the
        // network message instead.
        loadSlang(MockResponse().setResponseCode(500))
        rule.onNodeWithText("俚语加载失败（500）").assertExists()
        loadSlang(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        assertEquals("俚语加载失败，请检查网络", vm.now.slangError)
        // When pro is false, the origin is hidden even when the card is expanded, and a
        // placeholder is shown in its place.
        loadSlang(json(SLANG.replace("\"pro\":true", "\"pro\":false")))
        vm.setSlangExpanded(true)
        rule.onNodeWithText("Theatre").assertDoesNotExist()
        rule.onNodeWithText("（暂无出处信息；该词条未收录后端数据库。）").assertExists()
        vm.loginVia(routes)
        // A 401 while logged in sets the slang error, sets an auth error and logs the user out.
        loadSlang(MockResponse().setResponseCode(401))
        assertEquals("俚语加载失败（401）", vm.now.slangError)
        assertEquals("登录已过期，请重新登录", vm.now.authError)
        assertFalse(vm.now.loggedIn)
    }

    @Test
    fun loggedInLooksUpOnlineInTheChosenLanguage() {
        vm.loginVia(routes)
        routes["api/translate"] = json("""{"term":"sommelier","langs":["ja"],"translations":{"ja":"ソムリエ"}}""")
        // The industry is set through the view model and is sent as "industry" in the request
        // body.
        vm.setIndustryInput("餐饮")
        rule.onNodeWithText("选择目标语言", substring = true).performClick()
        rule.onNodeWithText("🇯🇵 日语").performClick()
        rule.onNodeWithText("搜索英文").performTextReplacement("sommelier")
        rule.onNodeWithText("翻译").performScrollTo().performClick()
        idleUntil { vm.now.translateResult != null }
        // The body is compared as exact text, so the field order term, langs, industry matters.
        val body = seen.single { it.path == "/api/translate" }.body.readUtf8()
        assertEquals("""{"term":"sommelier","langs":["ja"],"industry":"餐饮"}""", body)
        rule.onNodeWithText("ソムリエ").assertExists()
        assertEquals(listOf("sommelier"), history())
    }

    @Test
    fun loggedOutLooksUpOfflineAndKeepsHistory() {
        // While logged out, both terms are answered from the offline dictionary.
        for (term in listOf("menu", "boarding pass")) {
            rule.onNodeWithText("搜索英文").performScrollTo().performTextReplacement(term)
            rule.onNodeWithText("翻译").performScrollTo().performClick()
            idleUntil { !vm.now.translateLoading }
        }
        rule.onNodeWithText("离线词典（无需网络）· 登机牌").assertExists()
        assertEquals(listOf("boarding pass", "menu"), history())
        // Tapping a history chip looks the term up again and moves it to the front.
        rule.onNodeWithText("menu").performScrollTo().performClick() // the history chip
        idleUntil { vm.now.translateResult?.term == "menu" }
        assertEquals(listOf("menu", "boarding pass"), history())
        // The delete button is the history title's only sibling that is clickable and has no text.
        rule.onNodeWithText("查询历史").onSiblings()
            .filterToOne(hasClickAction() and !hasText("", substring = true)).performScrollTo().performClick()
        // Deleting clears the whole history, and the history section then disappears.
        assertEquals(emptyList<String>(), history())
        rule.onNodeWithText("查询历史").assertDoesNotExist()
        // None of the logged-out lookups reached the server.
        assertTrue(seen.none { it.path == "/api/translate" })
    }

    @Test
    fun lookupErrorsFallbacksAndHistoryRules() {
        // A term that is only blank is turned away with a prompt and gives no result.
        lookUp(" ")
        rule.onNodeWithText("请输入要翻译的词汇").assertExists()
        // An unknown term while logged out gets a hint to log in.
        lookUp("qwertyuiop")
        rule.onNodeWithText("离线词库未收录该词；登录后可联网 AI 查询").assertExists()

        vm.loginVia(routes)
        routes["api/translate"] = MockResponse().setResponseCode(500)
        // Once logged in, a server 500 falls back to the offline dictionary, and the miss message
        // drops the login hint.
        lookUp("qwertyuiop")
        rule.onNodeWithText("离线词库未收录该词").assertExists()
        lookUp("Menu")
        assertEquals("离线词典（无需网络）· 菜单", vm.now.translateResult!!.note)
        // Both lookups hit the server and got 500, so "Menu" was answered by the offline fallback.
        assertEquals(2, seen.count { it.path == "/api/translate" })

        routes["api/translate"] = json("""{"term":"w","langs":["en"],"translations":{}}""")
        (1..50).forEach { lookUp("w$it") }
        // "W25" replaces "w25" even though only the case differs: the old entry is removed and the
        // new one goes to the front, so the list starts W25, w50 and still holds w1 at 50 entries.
        lookUp("W25")
        val h = history()
        assertEquals(50, h.size)
        assertEquals(listOf("W25", "w50"), h.take(2))
        assertTrue("w25" !in h && "w1" in h && "Menu" !in h)
    }
}
