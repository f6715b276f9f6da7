/*
 * Serializable order details: order number, plan and month count, defaulting to one month.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AfdianOrderInfo(
    val orderNo: String = "",
    val plan: String = "",
    val months: Int = 1
)
