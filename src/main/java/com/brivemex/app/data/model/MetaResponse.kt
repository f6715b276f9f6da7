/*
 * Describes a serializable metadata payload with languages, industries, scenes and a flag for
 * whether AI is configured.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if languages, defaultLang or aiConfigured are missing; industries, scenes and
 * meta fall back to their defaults.
 */
@Serializable
data class MetaResponse(
    val languages: List<Language>,
    val defaultLang: String,
    val industries: List<Industry> = emptyList(),
    val scenes: List<Scene> = emptyList(),
    val aiConfigured: Boolean,
    val meta: RMeta? = null
)
