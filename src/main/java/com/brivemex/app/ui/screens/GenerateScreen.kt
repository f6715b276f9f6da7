package com.brivemex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.GlossaryTerm
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.UiState

@Composable
fun GenerateScreen(state: UiState, vm: MainViewModel, modifier: Modifier = Modifier, onQueryTerm: (GlossaryTerm, GlossaryResponse) -> Unit) {
}
