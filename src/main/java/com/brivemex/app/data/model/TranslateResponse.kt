/*
 * Holds one decoded translation result for a term, with translations keyed by string and optional
 * definitions, phonetics and note.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, input may omit fields that have defaults, but decoding fails if
 * term, langs or translations is missing.
 */
@Serializable
data class TranslateResponse(
    val term: String,
    val text: String? = null,
    val phonetic: String = "",
    val pos: String = "",
    val definitions: List<DictDefinition> = emptyList(),
    val langs: List<String>,
    val translations: Map<String, String>,
    val phonetics: Map<String, String> = emptyMap(),
    val note: String? = null,
)
