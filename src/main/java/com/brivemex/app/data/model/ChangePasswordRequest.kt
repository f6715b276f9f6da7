/*
 * Serializable pair of current and new passwords; neither has a default, so both are required.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
