/*
 * Holds one decoded scene result: the scene, its languages, counts, glossary terms and sentences,
 * mapped by kotlinx.serialization.
 */
package com.brivemex.app.data

import com.brivemex.app.data.model.GlossarySentence
import com.brivemex.app.data.model.GlossaryTerm
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing; sentenceCount, note and sentences may
 * be absent.
 */
@Serializable
data class SceneResponse(
    val scene: String,
    val emoji: String,
    val matchedLocalScene: Boolean,
    val source: String,
    val langs: List<String>,
    val count: Int,
    val sentenceCount: Int = 0,
    val note: String? = null,
    val terms: List<GlossaryTerm>,
    val sentences: List<GlossarySentence> = emptyList(),
)
