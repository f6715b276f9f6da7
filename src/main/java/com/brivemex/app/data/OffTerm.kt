/*
 * Serializable term pairing en and zh strings with optional keyed translation and phonetic maps
 * that default to empty.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable data class OffTerm(
    val en: String,
    val zh: String,
    val translations: Map<String, String> = emptyMap(),
    val phonetics: Map<String, String> = emptyMap()
)
