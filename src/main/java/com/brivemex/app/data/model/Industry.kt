package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * A user-facing profession / industry.
 *
 * `description` is optional and defaults to null.
 */
@Serializable
data class Industry(
    val id: String,
    val name: String,
    val description: String? = null,
)
