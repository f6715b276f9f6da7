/*
 * Serializable dictionary holding languages, OffIndustry and OffScene lists; each defaults to
 * empty, so absent fields decode as empty lists.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable data class OfflineDict(
    val languages: List<String> = emptyList(),
    val industries: List<OffIndustry> = emptyList(),
    val scenes: List<OffScene> = emptyList()
)
