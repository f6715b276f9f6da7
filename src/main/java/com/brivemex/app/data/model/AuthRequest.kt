package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Request body carrying the user's credentials.
 */
@Serializable
data class AuthRequest(
    val username: String,
    val password: String
)
