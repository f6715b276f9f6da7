/*
 * Serializable checkout reply with a URL, price and month count; any missing field decodes as
 * empty, zero or one.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    val url    : String = "",
    val price  : Double = 0.0,
    val months : Int    = 1,
)
