/*
 * Wraps a per-term content-type function so callers can ask by list position instead of by term.
 */
package com.brivemex.app.ui.screens

import com.brivemex.app.data.model.GlossaryTerm

private class TermContentType(
    private val contentType: (GlossaryTerm) -> Any?,
    private val items: List<GlossaryTerm>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or List.get throws.
        val item = items[index]
        return contentType(item)
    }
}
