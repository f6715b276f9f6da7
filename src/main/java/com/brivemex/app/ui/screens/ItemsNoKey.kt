package com.brivemex.app.ui.screens

    // Returns null for every item.
    object ItemsNoKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
