/*
 * Launches the real main activity in a fixed phone-sized configuration with native graphics,
 * connects it to the server named by the server system property, and saves a screenshot of every
 * tab. The address goes in through the Account tab's field. The run then waits up to ten seconds
 * for the metadata load before visiting the tabs in AppTab order.
 */
package com.brivemex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host for a local run (README, "Start"), left out of `mvn test`: launches the real
 * MainActivity under Robolectric, enters -Dserver in the Account tab's server field, and saves a
 * PNG of each tab under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = System.getProperty("server") ?: error("pass the server address with -Dserver=http://127.0.0.1:8787/")
        rule.onNodeWithText(AppTab.Account.title).performScrollTo().performClick()
        rule.onNodeWithText("服务器地址").performTextReplacement(server)
        rule.onNodeWithText("保存并连接").performClick()
        // Allows ten seconds for the metadata load; a timeout fails the run.
        rule.waitUntil(10_000) { !rule.activity.mainViewModel().now.metaLoading }
        val dir = File("target/screens").apply { mkdirs() }
        AppTab.entries.forEach { tab ->
            rule.onNodeWithText(tab.title).performScrollTo().performClick()
            rule.waitForIdle()
            // Draws the whole decor view into a bitmap of its own size and saves it as a lossless
            // PNG named by one-based position and enum name, so ordinal 0 gets the prefix "1-".
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // View drawing has to run on the UI thread.
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            File(dir, "${tab.ordinal + 1}-${tab.name}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screens saved in ${dir.absolutePath}")
    }
}
