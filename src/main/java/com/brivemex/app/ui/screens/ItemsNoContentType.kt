/*
 * Content-type function that yields null for any item it receives.
 */
package com.brivemex.app.ui.screens

    object ItemsNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
