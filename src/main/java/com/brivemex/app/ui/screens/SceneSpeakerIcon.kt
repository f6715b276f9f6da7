/*
 * Draws a small 18dp volume icon with no content description. Unlike the other scene pieces it has
 * no scope receiver, so any composable slot can host it.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val SceneSpeakerIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.VolumeUp,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}
