/*
 * Serializable password-reset payload; all three fields lack defaults, so decoding requires each
 * one.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
    val username: String,
    val code: String,
    val newPassword: String
)
