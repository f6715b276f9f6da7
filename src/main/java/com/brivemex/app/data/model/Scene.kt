/*
 * Serializable scene record; only id and name must be present when decoding.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Scene(
    val id: String,
    val name: String,
    val description: String? = null,
    val emoji: String? = null
)
