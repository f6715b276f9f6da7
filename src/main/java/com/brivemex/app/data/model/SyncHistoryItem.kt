/*
 * Holds one synced history entry, and every field has a default so kotlinx.serialization can
 * decode JSON that lacks any field.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncHistoryItem(
    val type: String = "",
    val source: String = "",
    val translations: Map<String, String> = emptyMap(),
    val createdAt: Long = 0
)
