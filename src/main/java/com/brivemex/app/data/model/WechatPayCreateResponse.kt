/*
 * Serializable payment-creation result whose fields all default to empty when absent.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WechatPayCreateResponse(
    val provider: String = "",
    val orderNo: String = "",
    val params: Map<String, String> = emptyMap(),
)
