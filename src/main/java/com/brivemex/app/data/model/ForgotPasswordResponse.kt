/*
 * Decodes a forgot-password reply; missing keys default to false and null.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordResponse(
    val ok: Boolean = false,
    val note: String? = null,
)
