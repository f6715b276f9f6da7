/*
 * Checks that the launched app shows a tab for every AppTab entry and that clicking the translate
 * tab displays its screen.
 */
package com.brivemex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startsWithFiveTabsAndOpensTranslate() {
        AppTab.entries.forEach { rule.onNodeWithText(it.title).assertExists() }
        rule.onNodeWithText(AppTab.Translate.title).performClick()
        rule.onNodeWithText("翻译").assertIsDisplayed()
    }
}
