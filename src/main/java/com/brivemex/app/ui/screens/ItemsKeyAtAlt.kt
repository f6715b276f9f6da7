package com.brivemex.app.ui.screens

    class ItemsKeyAtAlt(
        val key: (Any?) -> Any?,
        val items: List<Any?>
    ) : (Int) -> Any? {
        /**
         * Throws IndexOutOfBoundsException for an index outside items; key sees the element
         * itself.
         */
        override fun invoke(index: Int): Any? = key(items[index])
    }
