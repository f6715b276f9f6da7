/*
 * Supplies a lazy-list item lambda that draws one horizontal divider between entries.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal val SceneDividerItem: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
}
