/*
 * Holds a decoded Afdian verification reply.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as ok=false and nulls.
 */
@Serializable
data class AfdianVerifyResponse(
    val ok: Boolean = false,
    val plan: PlanInfo? = null,
    val note: String? = null,
    val order: AfdianOrderInfo? = null,
)
