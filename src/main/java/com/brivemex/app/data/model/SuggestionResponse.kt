/*
 * Serializable response record where only received is required; absent timestamp and industry
 * decode as null.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionResponse(
    val received: Boolean,
    val timestamp: String? = null,
    val industry: String? = null
)
