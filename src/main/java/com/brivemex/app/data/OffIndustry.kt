package com.brivemex.app.data

import kotlinx.serialization.Serializable

/**
 * 行业数据结构
 */
@Serializable
data class OffIndustry(
    val id: String,
    val name: String,
    val description: String? = null,
    val terms: List<OffTerm> = emptyList(),
    val sentences: List<OffSentence> = emptyList()
)
