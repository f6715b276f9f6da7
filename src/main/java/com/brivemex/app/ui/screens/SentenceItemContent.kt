/*
 * Composable per-index renderers for sentence rows: each instance holds a sentence list and a
 * response, and invoking it with an index draws that sentence through SceneSentenceRow with the
 * response's langs.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.GlossarySentence
import com.brivemex.app.data.SceneResponse

    class SentenceItemContent(
        val items: List<GlossarySentence>,
        val resp: GlossaryResponse
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // Index must lie within items, otherwise List.get throws.
            val sentence = items[index]
            SceneSentenceRow(sentence, resp.langs)
        }
    }

private class SceneSentenceItemContent(
    private val items: List<GlossarySentence>,
    private val resp: SceneResponse
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sentence = items[index]
        SceneSentenceRow(sentence, resp.langs)
    }
}
