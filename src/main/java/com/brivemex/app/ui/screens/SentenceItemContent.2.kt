package com.brivemex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivemex.app.data.SceneResponse
import com.brivemex.app.data.model.GlossarySentence

/**
 * Draws the sentence row at an index with the response's languages. Unlike term rows, it takes no
 * click callback.
 */
private class SentenceItemContent(
    private val items: List<GlossarySentence>,
    private val resp: SceneResponse
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sentence = items[index]
        SceneSentenceRow(sentence, resp.langs)
    }
}
