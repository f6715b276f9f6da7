/*
 * Shows a row with a title, a status line about AI online translation and a switch for the
 * realtime AI setting. The status line picks one of four messages from the login state and the
 * plan flags in UiState. The switch reads the preference and the configuration flags, and writes
 * changes through MainViewModel.setRealtimeAiOn.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.UiState

@Composable
internal fun RealtimeAiStatusRow(state: UiState, model: MainViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("AI 联网翻译（Pro 专属）", style = MaterialTheme.typography.bodyMedium)
            Text(
                when {
                    !state.loggedIn -> "需登录账号；免费用户仅用离线词库，Pro 用户离线无词时可用 AI"
                    // Both flags must be true here. A paid plan whose canUseAi is false or null
                    // falls through to the next branch. The usage count falls back to fixed
                    // defaults when plan fields are null.
                    state.plan?.paidActive == true && state.plan?.canUseAi == true ->
                        "Pro 可用（月度 AI 额度 ${state.plan?.monthUsed ?: 0}/${state.plan?.paidMonthlyQuota ?: 5000} 次）"
                    state.plan?.paidActive == true -> "本月 AI 额度已用完，请等待下月或联系开通"
                    else -> "免费用户仅离线翻译；开通 Pro（¥${state.plan?.priceMonthly ?: 19.0}/月）启用 AI 联网翻译"
                },
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch appears off whenever AI is not configured, even if realtimeAiOn is true.
        val aiOn = state.realtimeAiOn && state.aiConfigured
        // canUseAi is not checked here, so a paid user with no quota left can still flip the
        // switch.
        val canToggle = state.aiConfigured && state.plan?.paidActive == true
        Switch(
            checked = aiOn,
            onCheckedChange = { model.setRealtimeAiOn(it) },
            enabled = canToggle,
        )
    }
}
