package com.brivemex.app.ui.screens

    // Returns null for every item.
    object ItemsNoKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
