/*
 * Has the same shape as SyncPullResponse, wrapping history entries in a list that defaults to
 * empty.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequest(
    val history: List<SyncHistoryItem> = emptyList()
)
