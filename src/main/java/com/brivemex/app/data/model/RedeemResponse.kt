/*
 * Serializable result whose ok falls back to false and plan to null when absent.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponse(
    val ok: Boolean = false,
    val plan: PlanInfo? = null
)
