/*
 * Carries one slang entry's text fields, decoded with kotlinx.serialization.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings, or to null for origin and culture.
 */
@Serializable
data class DailySlangBody(
    val phrase: String = "",
    val lang: String = "",
    val phonetic: String = "",
    val meaning: String = "",
    val example: String = "",
    val exampleZh: String = "",
    val usageEn: String = "",
    val usageZh: String = "",
    val origin: String? = null,
    val culture: String? = null,
)
