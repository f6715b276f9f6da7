/*
 * Helpers for tests that drive the real MainActivity and its MainViewModel against a MockWebServer
 * under Robolectric. AppTest's rules first clear the cached view-model factory and then launch the
 * activity. A test then calls useServer, which serves meta from the server's plain queue, and
 * after that calls route, which swaps in a dispatcher that answers by path from a map. loginVia
 * adds its route to that same map, so useServer has to run before route, and route before
 * loginVia.
 */
package com.brivemex.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.UiState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the main looper (where viewModelScope works) until [done] holds, or fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is checked only between passes, so a slow condition can run past it by one idle
    // pass plus one sleep.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("condition not reached in $timeoutMs ms")
        // Idling runs the main-looper tasks queued so far, and the sleep gives the server and
        // client threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The view model that BriveMexApp's viewModel() gives the activity. */
fun ComponentActivity.mainViewModel(): MainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

/** Points the app at [server] through its own setting and waits until meta has loaded from it. */
fun MainViewModel.useServer(server: MockWebServer, meta: String = META) {
    // Meta is queued before the base URL changes, so a response is already waiting when the app
    // asks for it.
    server.enqueue(json(meta))
    setBaseUrl(server.url("/").toString())
    idleUntil { !state.value.metaLoading }
}

/**
 * A short form for the current state, read fresh on each call, as the idleUntil lambdas need.
 */
val MainViewModel.now: UiState get() = state.value

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

const val META = """{"languages":[{"code":"en","name":"英文","nativeName":"English","flag":"🇬🇧"},
{"code":"ja","name":"日语","nativeName":"日本語","flag":"🇯🇵"}],"defaultLang":"en",
"industries":[{"id":"restaurant","name":"餐饮"}],"scenes":[{"id":"airport","name":"机场","emoji":"✈️"}],
"aiConfigured":true}"""

/**
 * After [useServer]: answers each request from [routes] by its path without the leading '/' or
 * query (404 when missing) and returns the requests as they arrive.
 */
fun MockWebServer.route(routes: Map<String, MockResponse>): List<RecordedRequest> {
    // Dispatch runs on the server's threads while the test reads on its own, so the returned list
    // is live and keeps growing.
    val seen = CopyOnWriteArrayList<RecordedRequest>()
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            seen += request
            // For example, "/api/slang/daily?lang=ja" has the path "/api/slang/daily" and so looks
            // up the key "api/slang/daily"; the map is read on every request, so later edits to it
            // take effect.
            return routes[request.requestUrl!!.encodedPath.removePrefix("/")] ?: MockResponse().setResponseCode(404)
        }
    }
    return seen
}

/** Logs in through the app's own login, answered by api/auth/login added to [routes]. */
fun MainViewModel.loginVia(routes: MutableMap<String, MockResponse>) {
    // Any earlier login answer in the map is overwritten.
    routes["api/auth/login"] = json("""{"token":"t1","user":{"username":"u"}}""")
    login("u", "secret1")
    idleUntil { now.loggedIn && !now.authBusy }
}

/**
 * AndroidViewModelFactory keeps its first Application in a static, so under Robolectric every later
 * test's MainViewModel would read and write the first test's preferences (login, cache). Dropped
 * before and after each test: use as `@get:Rule(order = 0)`.
 */
class FreshViewModelFactory : ExternalResource() {
    /**
     * Nulling the private static makes the next factory lookup build a new factory around the
     * current test's Application.
     */
    private fun reset() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    override fun before() = reset()
    override fun after() = reset()
}

/**
 * The shared start of the tab tests: the real MainActivity with a fresh view-model factory, and a
 * MockWebServer that is shut down after each test.
 */
abstract class AppTest {
    /**
     * Order 0 wraps the compose rule, so the reset happens before the activity starts and after it
     * closes.
     */
    @get:Rule(order = 0)
    val freshFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    protected val server = MockWebServer()
    /**
     * A getter, so every read asks the current activity's ViewModelProvider.
     */
    protected val vm get() = rule.activity.mainViewModel()

    /**
     * Frees the server's port and threads after every test.
     */
    @After
    fun stopServer() = server.shutdown()
}
