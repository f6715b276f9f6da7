/*
 * Provides the inner row content for a share/export button: a share icon, a 4dp gap, then the text
 * label.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description, so accessibility services read only the label beside it.
 */
internal val SceneShareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, contentDescription = null)
    Spacer(modifier = Modifier.width(4.dp))
    Text("分享 / 导出")
}
