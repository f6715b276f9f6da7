/*
 * Serializable payload pairing a term with target languages and an optional industry.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TranslateRequest(
    val term: String,
    val langs: List<String>,
    val industry: String? = null,
)
