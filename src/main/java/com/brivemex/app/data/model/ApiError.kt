package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Generic error response from backend: { "error": "msg" }
 */
@Serializable
data class ApiError(
    val error: String? = null
)
