/*
 * Drives glossary generation through the view model and the Compose screen against a mock HTTP
 * server, checking when results come from the offline dictionary and what is sent online. Tests
 * that need the network call online() first. It waits for start-up metadata and installs a
 * path-keyed dispatcher that records every request in seen. It can also sign in. Tests then put
 * canned replies in routes, trigger generation from the UI or vm, wait on loading flags, and check
 * both vm.now and the rendered text. sent() reads back the newest recorded request for a path.
 */
package com.brivemex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GenerateTabTest : AppTest() {
    /**
     * Canned replies keyed by path without the leading slash. The test thread writes this map
     * while the dispatcher reads it on the server's thread. A path with no entry gets a 404.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    /** path to body and Authorization header, in arrival order */
    private val seen = CopyOnWriteArrayList<Triple<String, String, String?>>()

    /** Waits out the start-up meta call, points the app at the server (routed by path), signs in if [login]. */
    private fun online(login: Boolean = true) {
        // Lets the start-up meta request finish first, so the requests recorded below come only
        // from the test's own steps.
        idleUntil { !vm.now.metaLoading }
        vm.useServer(server)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Strips the leading slash, so "/api/glossary" is stored and looked up as
                // "api/glossary".
                val path = request.requestUrl!!.encodedPath.removePrefix("/")
                // The body is read once here because reading the recorded buffer consumes it; the
                // tests compare these copies instead.
                seen += Triple(path, request.body.readUtf8(), request.getHeader("Authorization"))
                return routes[path] ?: MockResponse().setResponseCode(404)
            }
        }
        // A logged-out test stops here but keeps the recording dispatcher, so it can still assert
        // that no request went out.
        if (!login) return
        routes["api/auth/login"] = json("""{"token":"tok1","user":{"username":"amy"}}""")
        vm.login("amy", "secret1")
        // Waits until the token is held and the busy flag is down, so later requests carry the
        // Bearer header.
        idleUntil { vm.now.loggedIn && !vm.now.authBusy }
    }

    /**
     * Returns the newest request to that path; last throws if none arrived, which fails the test.
     */
    private fun sent(path: String) = seen.last { it.first == path }

    /**
     * Generates through the view model without the UI and returns once loading ends, whether the
     * outcome is a glossary or an error.
     */
    private fun generate(input: String) {
        vm.setIndustryInput(input)
        vm.generateGlossary()
        idleUntil { !vm.now.glossaryLoading }
    }

    /**
     * The screen's vertically scrolling container, found by its VerticalScrollAxisRange; it is
     * scrolled to compose cards before they are asserted.
     */
    private val list get() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /**
     * An AI reply with one term and only Japanese. Its industry name differs from the typed one,
     * which lets the lookup test tell which name is sent.
     */
    private val aiGlossary = json(
        """{"industry":"餐饮服务","matchedLocalIndustry":false,"source":"ai","langs":["ja"],"count":1,
        "terms":[{"en":"menu","zh":"菜单","translations":{"ja":"メニュー"}}]}""",
    )

    @Test
    fun loggedOutChipGivesOfflineDictionaryGlossary() {
        // Logged out, the chip and button stay on the offline path; the final check proves that no
        // glossary request was recorded.
        online(login = false)
        rule.onNodeWithText("行业词汇").assertExists()
        rule.onNodeWithText("行业").assertExists()
        rule.onNodeWithText("餐饮").performClick()
        rule.onNodeWithText("生成行业词汇").performClick()
        idleUntil { vm.now.glossary != null }
        val g = vm.now.glossary!!
        assertEquals("offline" to "餐饮", g.source to g.industry)
        // This industry's offline entry holds five terms and two sentences, which matches the
        // summary line asserted next.
        assertEquals(5 to 2, g.terms.size to g.sentences.size)
        rule.onNodeWithText("来源：离线词库 · 5 个词汇 · 2 个句子").assertExists()
        // Scrolls to a term and then to a sentence further down, proving both sections render.
        list.performScrollToNode(hasText("menu")).performScrollToNode(hasText("请给我们一张两人桌。"))
        assertFalse(seen.any { it.first == "api/glossary" })
    }

    @Test
    fun offlineMatchingRejectsEmptyAndUnknownIndustries() {
        // Input that is blank after trimming is rejected before any lookup.
        generate("   ")
        assertEquals("请输入行业信息", vm.now.glossaryError)
        generate("航天")
        assertEquals("离线词库未收录该行业，请联网生成", vm.now.glossaryError)
        assertNull(vm.now.glossary)
        rule.onNodeWithText("离线词库未收录该行业，请联网生成").assertExists()
        // id (any case, trimmed) and an English term both find an industry
        generate("  LOGISTICS ")
        assertEquals("物流", vm.now.glossary?.industry)
        assertNull(vm.now.glossaryError)
        // An English term from an industry's word list also resolves to that industry.
        generate("warehouse")
        assertEquals("物流", vm.now.glossary?.industry)
    }

    @Test
    fun loggedInGlossaryComesFromServerInChosenLanguage() {
        online()
        routes["api/glossary"] = aiGlossary
        // Opens the target-language picker and switches it from English to Japanese, so the
        // request body carries langs ja.
        rule.onNodeWithText("目标语言：🇬🇧 英文").performClick()
        rule.onNodeWithText("🇯🇵 日语").performClick()
        rule.onNodeWithText("行业").performTextInput("餐饮")
        rule.onNodeWithText("生成行业词汇").performClick()
        idleUntil { vm.now.glossary != null }
        val (_, body, auth) = sent("api/glossary")
        // The body uses the typed industry and the single chosen language.
        assertEquals("""{"industry":"餐饮","langs":["ja"]}""", body)
        assertEquals("Bearer tok1", auth)
        rule.onNodeWithText("来源：AI 生成 · 1 个词汇 · 0 个句子").assertExists()
    }

    @Test
    fun serverFailuresFallBackButExpiredLoginLogsOut() {
        online()
        // A 200 reply without glossary fields counts as a failure, and the offline glossary is
        // used.
        routes["api/glossary"] = json("""{"oops":1}""")
        generate("餐饮")
        assertEquals("offline", vm.now.glossary?.source)
        // A 500 also falls back offline and leaves the login intact.
        routes["api/glossary"] = json("""{"error":"boom"}""", 500)
        generate("餐饮")
        assertEquals("offline", vm.now.glossary?.source)
        assertEquals(true, vm.now.loggedIn)
        // Only a 401 signs out, clears the glossary and puts the same expiry message in both the
        // glossary and auth errors.
        routes["api/glossary"] = json("""{"error":"expired"}""", 401)
        generate("餐饮")
        assertFalse(vm.now.loggedIn)
        assertNull(vm.now.glossary)
        assertEquals("登录已过期，请重新登录", vm.now.glossaryError)
        assertEquals("登录已过期，请重新登录", vm.now.authError)
        // logged out now: the next generation stays offline and sends no token
        val calls = seen.count { it.first == "api/glossary" }
        generate("餐饮")
        assertEquals("offline", vm.now.glossary?.source)
        assertEquals(calls, seen.count { it.first == "api/glossary" })
    }

    @Test
    fun tappingTermLooksItUpWithGlossaryIndustry() {
        online()
        routes["api/glossary"] = aiGlossary
        routes["api/translate"] = json("""{"term":"menu","text":"菜单","langs":["en"],"translations":{"en":"menu"}}""")
        vm.setIndustryInput("餐饮")
        rule.onNodeWithText("生成行业词汇").performClick()
        idleUntil { vm.now.glossary != null }
        list.performScrollToNode(hasText("menu"))
        rule.onNodeWithText("menu").performClick()
        idleUntil { vm.now.translateResult != null }
        // The lookup sends the industry from the glossary reply rather than the typed one,
        // together with the term and langs en.
        assertEquals("""{"term":"menu","langs":["en"],"industry":"餐饮服务"}""", sent("api/translate").second)
        rule.onNodeWithText("翻译").assertExists()
        // The generate button is gone because the tap switched to the translate screen.
        rule.onNodeWithText("生成行业词汇").assertDoesNotExist()
    }

    @Test
    fun suggestionIsSentAndAcknowledged() {
        online(login = false)
        routes["api/suggestions"] = json("""{"received":true}""")
        // The suggestion form sits below the chips, so the list is scrolled to its button to
        // compose the fields before they are filled.
        list.performScrollToNode(hasText("提交建议"))
        rule.onNodeWithText("行业名称").performScrollTo().performTextInput("宠物美容")
        rule.onNodeWithText("联系方式（可选）").performScrollTo().performTextInput("a@b.c")
        rule.onNodeWithText("提交建议").performScrollTo().performClick()
        idleUntil { vm.now.suggestionDone }
        // Details is sent as an empty string when its field is left alone.
        assertEquals("""{"industry":"宠物美容","contact":"a@b.c","details":""}""", sent("api/suggestions").second)
        rule.onNodeWithText("已收到你的建议，谢谢！").assertExists()
    }

    @Test
    fun suggestionNeedsIndustryAndReportsServerError() {
        online(login = false)
        // A blank industry is refused locally, so no request is sent.
        vm.sendSuggestion("  ", "x", "y")
        assertEquals("请输入行业名称", vm.now.suggestionError)
        assertFalse(seen.any { it.first == "api/suggestions" })
        // On a 429, the message from the error body is shown and suggestionDone stays false.
        routes["api/suggestions"] = json("""{"error":"太频繁了"}""", 429)
        vm.sendSuggestion("宠物", "", "")
        idleUntil { !vm.now.suggestionSending }
        assertEquals("太频繁了", vm.now.suggestionError)
        assertFalse(vm.now.suggestionDone)
    }
}
