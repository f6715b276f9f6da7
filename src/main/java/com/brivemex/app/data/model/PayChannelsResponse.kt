package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/** 可用支付通道 */
@Serializable
data class PayChannelsResponse(
    val providers: List<String> = emptyList(),
    val priceMonthly: Double? = null,
)
