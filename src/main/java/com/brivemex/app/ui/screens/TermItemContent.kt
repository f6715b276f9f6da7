package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.GlossaryTerm

    class TermItemContent(
        val items: List<GlossaryTerm>,
        val resp: GlossaryResponse,
        val onQueryTerm: (GlossaryTerm, GlossaryResponse) -> Unit
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val term  = items[index]
            val langs = resp.langs
            // The click callback receives this row's term and the whole response, while the row
            // itself gets only its languages.
            TermRow(term, langs) { onQueryTerm(term, resp) }
        }
    }
