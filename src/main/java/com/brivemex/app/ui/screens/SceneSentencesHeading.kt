/*
 * Renders the heading for the common-sentences section as a lazy-list item, in primary-colored
 * small-title text that matches the terms heading.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SceneSentencesHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "常用句子",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
}
