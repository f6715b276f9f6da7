/*
 * Turns a per-sentence key function into a lookup by position over a fixed sentence list.
 */
package com.brivemex.app.ui.screens

import com.brivemex.app.data.model.GlossarySentence

private class SentenceItemKey(
    private val key: (GlossarySentence) -> Any,
    private val items: List<GlossarySentence>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An out-of-range index throws IndexOutOfBoundsException.
        val item = items[index]
        return key(item)
    }
}
