/*
 * Renders the heading for the high-frequency terms section as a lazy-list item, styled like the
 * sentences heading in primary-colored small-title text.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SceneTermsHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "高频词汇",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
}
