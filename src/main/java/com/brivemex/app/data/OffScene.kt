package com.brivemex.app.data

import kotlinx.serialization.Serializable

/** A scene pack with its terms and sentences. */
@Serializable
data class OffScene(
    val id: String,
    val name: String,
    val description: String? = null,
    val emoji: String? = null,
    val terms: List<OffTerm> = emptyList(),
    val sentences: List<OffSentence> = emptyList(),
)
