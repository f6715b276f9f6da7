package com.brivemex.app.ui.screens

    /**
     * Maps an item index to that item's content type; out-of-range indexes throw.
     */
    class ItemsContentTypeAtAlt(
        val contentType: (Any?) -> Any?,
        val items: List<Any?>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
