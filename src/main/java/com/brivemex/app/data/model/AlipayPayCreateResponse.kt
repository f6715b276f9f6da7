/*
 * Holds a decoded Alipay payment-creation reply.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as empty strings rather than failing.
 */
@Serializable
data class AlipayPayCreateResponse(
    val provider: String = "",
    @SerialName("orderNo")
    val orderNo: String = "",
    val url: String = "",
)
