/*
 * Serializable translation result in which only text is required; the defaults let translations,
 * langs and source be absent when decoding.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TranslateTextResponse(
    val text: String,
    val translations: Map<String, String> = emptyMap(),
    val langs: List<String> = emptyList(),
    val source: String? = null,
)
