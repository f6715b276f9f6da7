/*
 * Wraps a per-sentence content-type function so callers can ask by list position instead of by
 * sentence.
 */
package com.brivemex.app.ui.screens

import com.brivemex.app.data.model.GlossarySentence

private class SentenceContentType(
    private val contentType: (GlossarySentence) -> Any?,
    private val items: List<GlossarySentence>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or List.get throws.
        val item = items[index]
        return contentType(item)
    }
}
