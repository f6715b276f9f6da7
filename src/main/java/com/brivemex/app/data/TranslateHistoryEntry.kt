/*
 * Serializable history record of a term and its timestamp, defaulting to zero.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TranslateHistoryEntry(
    val term: String,
    val timestamp: Long = 0,
)
