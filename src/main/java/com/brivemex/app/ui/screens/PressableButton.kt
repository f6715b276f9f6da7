/*
 * A thin pass-through to OutlinedButton that puts enabled first and forwards the row content
 * unchanged.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** An outlined button for small toggles and actions beside the screens' main buttons. */
@Composable
fun PressableButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // It adds no styling, so the look comes from OutlinedButton defaults.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}
