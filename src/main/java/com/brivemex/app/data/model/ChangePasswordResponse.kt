package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

// ── Change password response ──────────────────────────────────────────────────
@Serializable
data class ChangePasswordResponse(
    val ok    : Boolean = false,
    val token : String? = null,
    val note  : String? = null,
)
