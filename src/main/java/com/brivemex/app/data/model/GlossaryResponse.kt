/*
 * Decodes a glossary reply of terms and sentences; only sentenceCount, note and sentences may be
 * absent from the input, taking their defaults.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GlossaryResponse(
    val industry: String,
    val matchedLocalIndustry: Boolean,
    val source: String,
    val langs: List<String>,
    val count: Int,
    val sentenceCount: Int = 0,
    val note: String? = null,
    val terms: List<GlossaryTerm>,
    val sentences: List<GlossarySentence> = emptyList(),
)
