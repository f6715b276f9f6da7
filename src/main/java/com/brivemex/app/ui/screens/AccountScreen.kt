package com.brivemex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.UiState

@Composable
fun AccountScreen(state: UiState, vm: MainViewModel, modifier: Modifier = Modifier) {
}
