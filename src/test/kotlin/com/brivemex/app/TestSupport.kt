package com.brivemex.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.UiState
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where viewModelScope works) until [done] holds, or fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("condition not reached in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The view model that BriveMexApp's viewModel() gives the activity. */
fun ComponentActivity.mainViewModel(): MainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

/** Points the app at [server] through its own setting and waits until meta has loaded from it. */
fun MainViewModel.useServer(server: MockWebServer, meta: String = META) {
    server.enqueue(json(meta))
    setBaseUrl(server.url("/").toString())
    idleUntil { !state.value.metaLoading }
}

val MainViewModel.now: UiState get() = state.value

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

const val META = """{"languages":[{"code":"en","name":"英文","nativeName":"English","flag":"🇬🇧"},
{"code":"ja","name":"日语","nativeName":"日本語","flag":"🇯🇵"}],"defaultLang":"en",
"industries":[{"id":"restaurant","name":"餐饮"}],"scenes":[{"id":"airport","name":"机场","emoji":"✈️"}],
"aiConfigured":true}"""
