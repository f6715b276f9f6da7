package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivemex.app.data.SceneResponse
import com.brivemex.app.data.model.GlossaryTerm

/**
 * Draws the term row at a list index. A click reports both the term and the response it was listed
 * under, so the handler sees the same languages.
 */
private class TermItemContent(
    private val items: List<GlossaryTerm>,
    private val resp: SceneResponse,
    private val onQueryTerm: (GlossaryTerm, SceneResponse) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val term = items[index]
        val langs = resp.langs
        // Cached so the row's click callback stays stable across recompositions.
        val function = remember(onQueryTerm, term, resp) {
            {
                onQueryTerm(term, resp)
            }
        }
        SceneTermRow(term, langs, function)
    }
}
