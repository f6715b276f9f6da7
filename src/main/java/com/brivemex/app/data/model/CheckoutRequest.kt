/*
 * Serializable checkout request carrying a month count, which is one when the caller omits it.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(val months: Int = 1)
