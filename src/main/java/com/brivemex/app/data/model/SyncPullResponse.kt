/*
 * Wraps a list of history entries, and an absent history key decodes as an empty list.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncPullResponse(
    val history: List<SyncHistoryItem> = emptyList()
)
