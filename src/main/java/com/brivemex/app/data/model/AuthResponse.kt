package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Response to an authentication request: the token and the user.
 */
@Serializable
data class AuthResponse(
    val token: String = "",
    val user: AuthUser? = null
)
