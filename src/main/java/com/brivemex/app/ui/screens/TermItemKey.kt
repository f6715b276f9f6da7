/*
 * Turns a per-term key function into a lookup by position over a fixed term list.
 */
package com.brivemex.app.ui.screens

import com.brivemex.app.data.model.GlossaryTerm

private class TermItemKey(
    private val key: (GlossaryTerm) -> Any,
    private val items: List<GlossaryTerm>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An out-of-range index throws IndexOutOfBoundsException.
        val item = items[index]
        return key(item)
    }
}
