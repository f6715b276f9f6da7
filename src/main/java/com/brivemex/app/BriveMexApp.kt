/*
 * Hosts the whole app. One activity-scoped MainViewModel feeds a single UiState to every tab
 * screen, and the tab row picks which screen is composed. Screens call the view model directly.
 * The Generate and Scene tabs also get callbacks that start a glossary query and jump to
 * Translate, so the selected tab is the only state kept here.
 */
package com.brivemex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.screens.AccountScreen
import com.brivemex.app.ui.screens.GenerateScreen
import com.brivemex.app.ui.screens.RealtimeScreen
import com.brivemex.app.ui.screens.SceneScreen
import com.brivemex.app.ui.screens.TranslateScreen

/** The app shell: one tab per [AppTab], each showing its screen over the shared view model. */
@Composable
fun BriveMexApp() {
    MaterialTheme {
        val vm: MainViewModel = viewModel()
        val state by vm.state.collectAsStateWithLifecycle()
        // rememberSaveable keeps the chosen tab across rotation. Only one screen is composed at a
        // time, so leaving a tab discards that screen's remembered local state.
        var tab by rememberSaveable { mutableStateOf(AppTab.Generate) }
        Scaffold(
            topBar = {
                ScrollableTabRow(selectedTabIndex = tab.ordinal, modifier = Modifier.statusBarsPadding()) {
                    AppTab.entries.forEach { t ->
                        Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.title) })
                    }
                }
            },
        ) { padding ->
            val modifier = Modifier.padding(padding)
            when (tab) {
                // Queries the term's en text within the response's industry, then switches to the
                // Translate tab.
                AppTab.Generate -> GenerateScreen(state, vm, modifier, onQueryTerm = { term, resp ->
                    vm.queryFromGlossary(term.en, resp.industry)
                    tab = AppTab.Translate
                })
                // Scene picks pass the term with a null industry, and the callback's second
                // argument is ignored.
                AppTab.Scene -> SceneScreen(state, vm, modifier, onPick = { term, _ ->
                    vm.queryFromGlossary(term, null)
                    tab = AppTab.Translate
                })
                AppTab.Translate -> TranslateScreen(state, vm, modifier)
                AppTab.Realtime -> RealtimeScreen(state, vm, modifier, showControls = false)
                AppTab.Account -> AccountScreen(state, vm, modifier)
            }
        }
    }
}
