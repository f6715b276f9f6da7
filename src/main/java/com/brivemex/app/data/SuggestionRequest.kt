/*
 * Serializable payload holding a required industry plus optional contact and details.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionRequest(
    val industry: String,
    val contact: String? = null,
    val details: String? = null,
)
