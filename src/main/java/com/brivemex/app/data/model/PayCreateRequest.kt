package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayCreateRequest(
    val months: Int = 1,
)
