/*
 * Draws a full-width button that drives the realtime listening cycle. Without microphone
 * permission, a click only calls the caller's request callback. With permission, each click either
 * stops or starts the RealtimeTranslator and mirrors the listening flag into MainViewModel. An
 * error hint appears below the button while permission is missing.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.RealtimeTranslator
import com.brivemex.app.ui.UiState

@Composable
internal fun RealtimeMicButton(
    state: UiState,
    hasMicPermission: Boolean,
    onRequestMicPermission: () -> Unit,
    translator: RealtimeTranslator,
    model: MainViewModel,
) {
    Button(
        onClick = {
            if (!hasMicPermission) {
                onRequestMicPermission()
            } else if (state.realtimeListening) {
                // The translator is stopped before the flag is cleared. The button label follows
                // the flag, not the translator.
                translator.stop()
                model.setRealtimeListening(false)
            } else {
                // The previous transcript is cleared before a new session starts. It is only
                // written when it holds text.
                if (state.realtimeTranscript.isNotBlank()) model.setRealtimeTranscript("")
                translator.start()
                model.setRealtimeListening(true)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.realtimeLoading,
    ) {
        // When listening and loading are both true, the stop label shows on a disabled button.
        if (state.realtimeListening) {
            Icon(Icons.Filled.Stop, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("停止聆听")
        } else {
            Icon(Icons.Filled.Mic, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            // The loading label only appears when not listening.
            Text(if (state.realtimeLoading) "翻译中…" else "开始聆听")
        }
    }
    // The hint is drawn as a sibling after the button, so its placement depends on the caller's
    // layout.
    if (!hasMicPermission) {
        Text(
            "需要录音权限才能使用语音识别",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
