/*
 * Serializable request body that pairs a text with a list of language strings.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TranslateTextRequest(
    val text: String,
    val langs: List<String>,
)
