/*
 * Drives the Account tab end to end under Robolectric against a MockWebServer. The dispatcher
 * answers from a map keyed by "METHOD path" and logs every request in seen. Each test sets replies
 * first, acts through the UI or vm, waits with until, then checks requests, screen text and what
 * AuthStore and the local stores hold. setUp connects the view model to the server and opens the
 * Account tab.
 */
package com.brivemex.app

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import com.brivemex.app.data.AuthStore
import com.brivemex.app.data.TranslateHistoryRepository
import com.brivemex.app.data.TranslationCache
import com.brivemex.app.ui.PayResultBus
import com.brivemex.app.ui.PaymentManager
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AccountTabTest : AppTest() {
    /**
     * Thread-safe collections, because the dispatcher thread writes while the test thread reads.
     */
    private val seen = CopyOnWriteArrayList<RecordedRequest>()
    private val replies = ConcurrentHashMap<String, MockResponse>()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun reply(key: String, body: String, code: Int = 200) { replies[key] = json(body, code) }
    /**
     * The plan carries only todayUsed, so its other fields take their defaults, and 2 used shows 3
     * free requests left.
     */
    private fun me(used: Int) { replies["GET /api/auth/me"] =
        json("""{"user":{"username":"alice"},"plan":{"todayUsed":$used}}""") }
    /**
     * Returns the latest matching request and throws if none was seen.
     */
    private fun last(key: String) = seen.last { "${it.method} ${it.path}" == key }
    /**
     * Requiring a click action skips plain labels with the same text, such as the 修改密码 section
     * title above its button.
     */
    private fun node(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun click(text: String) = node(text).performScrollTo().performClick()
    /**
     * Waits out the load started at launch, then points the view model at the given server and
     * waits for its meta load.
     */
    private fun connect(s: MockWebServer = server) {
        until { !vm.now.metaLoading }
        vm.setBaseUrl(s.url("/").toString()); until { !vm.now.metaLoading }
    }
    private fun until(done: () -> Boolean) = idleUntil { rule.waitForIdle(); done() }
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun signIn() { vm.login("alice", "secret1"); until { vm.now.loggedIn && !vm.now.authBusy } }

    @Before fun setUp() {
        reply("GET /api/meta", META); me(2)
        reply("GET /api/pay/create", """{"providers":["wechat"]}""")
        reply("POST /api/auth/login", """{"token":"t1","user":{"username":"alice"}}""")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                // Query strings are dropped from the key, and anything unregistered gets an empty
                // 404.
                return replies["${request.method} ${request.path?.substringBefore('?')}"] ?: json("{}", 404)
            }
        }
        connect()
        rule.onNodeWithText(AppTab.Account.title).performScrollTo().performClick()
    }

    @After fun clearPayResult() { PayResultBus.lastWechatSuccess = null }

    @Test fun registerSendsTokenShowsPlanAndLogoutClears() {
        reply("POST /api/auth/register", """{"token":"t1","user":{"username":"alice"}}""")
        rule.onNodeWithText("用户名").performTextInput("alice")
        rule.onNodeWithText("密码").performTextInput("secret1")
        click("注册")
        // A /me call carrying the new bearer token shows the register token is attached to later
        // calls.
        until { seen.any { it.path == "/api/auth/me" && it.getHeader("Authorization") == "Bearer t1" } }
        shows("账号：alice"); shows("免费方案（今日 AI 剩余 3 条）")
        assertEquals("t1", AuthStore(app).token)
        click("退出登录")
        shows("登录 / 注册")
        assertNull(AuthStore(app).token)
    }

    @Test fun authInputAndServerErrorsAreShown() {
        // All three are rejected with the view model's own messages before the 401 case.
        vm.register("a", "secret1"); shows("用户名至少 2 个字符")
        vm.register("al", "12345"); shows("密码至少 6 位")
        vm.login(" ", "x"); shows("请输入用户名和密码")
        reply("POST /api/auth/login", """{"error":"用户名或密码错误"}""", 401)
        vm.login("alice", "wrong1"); until { !vm.now.authBusy }
        shows("用户名或密码错误")
        assertFalse(vm.now.loggedIn)
    }

    @Test fun restartRestoresStoredSessionAnd401FromMeLogsOut() {
        AuthStore(app).apply { token = "t9"; username = "bob"; plan = "paid"; paidUntil = "2099-01-01T00:00:00Z" }
        // Clearing the store forces the recreated activity to build a new view model, which
        // restores the session from AuthStore alone.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(AppTab.Account.title).performScrollTo().performClick()
        // Usage and quota were not stored, so the paid line shows 0 of 5000 from the restored
        // plan's own values.
        shows("账号：bob"); shows("Pro 有效至 2099-01-01（本月 AI 0/5000 次）")
        reply("GET /api/auth/me", """{"error":"unauthorized"}""", 401)
        // connect points the new view model at the mock server before the refresh that meets the
        // 401.
        connect(); vm.refreshPlan()
        until { !vm.now.loggedIn }
        assertEquals("Bearer t9", last("GET /api/auth/me").getHeader("Authorization"))
        shows("登录已过期，请重新登录")
        assertNull(AuthStore(app).token)
    }

    @Test fun changeAndForgotPassword() {
        signIn()
        // A mismatched confirmation and a five-character password are both rejected with local
        // messages.
        vm.changePassword("secret1", "newpass1", "newpass2"); shows("两次输入的新密码不一致")
        vm.changePassword("secret1", "12345", "12345"); shows("新密码至少 6 位")
        reply("POST /api/auth/change-password", """{"ok":true,"token":"t2"}""")
        rule.onNodeWithText("当前密码").performScrollTo().performTextInput("secret1")
        rule.onNodeWithText("新密码").performScrollTo().performTextInput("newpass1")
        rule.onNodeWithText("确认新密码").performScrollTo().performTextInput("newpass1")
        click("修改密码")
        shows("密码修改成功")
        // A successful change replaces the stored token, and the next /me call carries it.
        assertEquals("t2", AuthStore(app).token)
        vm.refreshPlanUi(); until { !vm.now.planRefreshing }
        assertEquals("Bearer t2", last("GET /api/auth/me").getHeader("Authorization"))
        vm.logout()
        reply("POST /api/auth/forgot-password", """{"ok":false,"note":"重置码错误"}""")
        // An ok:false reply shows its note as the message.
        vm.forgotPassword("alice", "000000", "newpass1", "newpass1"); until { !vm.now.forgotBusy }
        shows("重置码错误")
    }

    @Test fun refreshShowsFreePlanRemainingClampedAtZero() {
        // Switches /me to 7 used after sign-in loaded 2, so the default daily trial minus 7 clamps
        // to 0.
        signIn(); until { vm.now.plan?.todayUsed == 2 }; me(7)
        click("刷新")
        until { !vm.now.planRefreshing }
        assertEquals("免费方案（今日 AI 剩余 0 条）", vm.now.planRefreshMessage)
        // Two nodes match because the plan line and the refresh message carry the same text.
        assertEquals(2, rule.onAllNodesWithText("免费方案（今日 AI 剩余 0 条）").fetchSemanticsNodes().size)
    }

    @Test fun checkoutOpensUrlAndWechatPayReachesSdkThenRefreshesPlan() {
        signIn()
        reply("POST /api/checkout", """{"url":"https://pay.example/c1"}""")
        reply("POST /api/pay/wechat/create", """{"params":{"appid":"wx42","prepayid":"p1"}}""")
        // Checkout opens the returned URL through the tab's effect, which shows up as the next
        // started activity.
        click("开通 Pro") // 1 month is preselected
        until { shadowOf(app).peekNextStartedActivity() != null }
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://pay.example/c1", open.action to open.dataString)
        click("微信支付")
        // PaymentManager took the appid from the params, and the view model then cleared them.
        until { PaymentManager.wechatAppId == "wx42" && vm.now.wechatPayParams == null }
        assertTrue(last("POST /api/pay/wechat/create").body.readUtf8().contains("\"months\":1"))
        val meCalls = seen.count { it.path == "/api/auth/me" }
        PayResultBus.lastWechatSuccess = true
        // Stepping down to STARTED and back to RESUMED fires the tab's resume effect, as a return
        // from WeChat would.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until { seen.count { it.path == "/api/auth/me" } > meCalls }
        shows("微信支付成功，正在刷新会员状态")
        assertNull(PayResultBus.lastWechatSuccess)
        // Providers are loaded only once, even after the pay flow and the resume.
        assertEquals(1, seen.count { it.path == "/api/pay/create" })
    }

    @Test fun paymentsNeedLoginAndShowServerErrors() {
        // Before sign-in both calls stop with a login message, and the POST list checked below
        // confirms neither reached the server.
        vm.startCheckout(1); vm.requestPay("wechat", 1)
        shows("请先登录后再开通 Pro"); shows("请先登录后再支付")
        signIn()
        reply("POST /api/checkout", "oops", 500)
        vm.startCheckout(3); until { !vm.now.checkoutBusy }
        // A non-JSON 500 body shows the generic status message.
        shows("服务器错误 (500)")
        assertEquals(listOf("/api/auth/login", "/api/checkout"), seen.filter { it.method == "POST" }.map { it.path })
    }

    @Test fun redeemRefusalAndEmptyFieldsShowMessages() {
        signIn()
        reply("POST /api/redeem", """{"error":"兑换码无效"}""", 400)
        rule.onNodeWithText("兑换码").performScrollTo().performTextInput("BAD-1")
        click("兑换")
        until { !vm.now.redeemBusy }
        shows("兑换码无效")
        // A blank code and an empty order number are both caught before any request.
        vm.setRedeemInput(" "); vm.redeemProCode(); shows("请输入兑换码")
        vm.verifyAfdianOrder(); shows("请输入爱发电订单号")
    }

    @Test fun pushSendsLocalHistoryAndPullMergesCloudHistory() {
        signIn()
        TranslateHistoryRepository(app).add("hello")
        TranslationCache(app).put("hello", mapOf("en" to "hi"))
        reply("POST /api/sync", "{}")
        click("上传")
        until { seen.any { it.method == "POST" && it.path == "/api/sync" } }
        val body = last("POST /api/sync").body.readUtf8()
        // Local history and cache entries are sent as typed items: translate with its source,
        // cache with its translations.
        assertTrue(body, body.contains("""{"type":"translate","source":"hello"""") && body.contains(""""type":"cache","source":"hello","translations":{"en":"hi"}"""))
        reply("GET /api/sync", """{"history":[{"type":"translate","source":"cloud"},{"type":"cache","source":"x","translations":{"ja":"y"}}]}""")
        click("下载")
        // Pull merges instead of replacing: the cloud entry comes first, the local one is kept,
        // and the cache entry lands in TranslationCache.
        until { vm.now.translateHistory.size == 2 }
        assertEquals(listOf("cloud", "hello"), vm.now.translateHistory.map { it.term })
        assertEquals(mapOf("ja" to "y"), TranslationCache(app)["x"])
    }

    @Test fun updateIsOfferedOnlyForNewerVersion() {
        // Passes only when the build's VERSION_CODE is 34, since 35 must count as newer and 34
        // must not.
        reply("GET /api/version", """{"latestVersionCode":35,"latestVersionName":"2.7.0","apkUrl":"https://x/a.apk"}""")
        click("检查更新"); shows("发现新版本 2.7.0")
        reply("GET /api/version", """{"latestVersionCode":34,"latestVersionName":"2.6.0","apkUrl":"https://x/a.apk"}""")
        click("检查更新"); shows("已是最新版本")
        rule.onNodeWithText("发现新版本 2.6.0").assertDoesNotExist()
    }

    @Test fun savingNewServerAddressReloadsMetaFromIt() {
        // The second server shares the dispatcher, so it answers from the same replies and records
        // into seen.
        val other = MockWebServer().apply { dispatcher = server.dispatcher; start() }
        try {
            val url = other.url("/").toString()
            rule.onNodeWithText("服务器地址").performTextReplacement(url)
            click("保存并连接")
            until { seen.any { it.requestUrl?.port == other.port && it.path == "/api/meta" } }
            // The stored base URL drops the trailing slash that MockWebServer's url adds.
            assertEquals(url.trimEnd('/'), vm.now.baseUrl)
        } finally { other.shutdown() }
    }
}
