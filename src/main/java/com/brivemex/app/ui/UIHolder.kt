/*
 * A process-wide holder for the application context: the activity writes it and other code reads
 * it.
 */
package com.brivemex.app.ui

import android.annotation.SuppressLint
import android.content.Context

/**
 * Holds the application context that MainActivity sets, for code that runs outside composition
 * (PaymentManager) and for composables that need a context of their own (rememberTts).
 */
@SuppressLint("StaticFieldLeak")
object UIHolder {
    /**
     * Volatile so that a context set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    val context: Context?
        get() = appContext

    fun setContext(context: Context) {
        appContext = context
    }
}
