/*
 * Composable per-index renderers for glossary term rows, one for GlossaryResponse and a private
 * one for SceneResponse. Each picks the term at the given index, passes the response's langs to
 * SceneTermRow, and wires the row's click to onQueryTerm with that term and the same response.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.GlossaryTerm
import androidx.compose.runtime.remember
import com.brivemex.app.data.SceneResponse

    class TermItemContent(
        val items: List<GlossaryTerm>,
        val resp: GlossaryResponse,
        val onQueryTerm: (GlossaryTerm, GlossaryResponse) -> Unit
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val term  = items[index]
            val langs = resp.langs
            // The click handler forwards the whole response, not only its langs, to onQueryTerm.
            SceneTermRow(term, langs) { onQueryTerm(term, resp) }
        }
    }

private class SceneTermItemContent(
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
