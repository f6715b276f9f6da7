/*
 * Pairs a date and a pro flag with an optional slang entry.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key pro fills isPro; an absent slang decodes as null.
 */
@Serializable
data class DailySlangResponse(
    val date: String = "",
    @SerialName("pro")
    val isPro: Boolean = false,
    val slang: DailySlangBody? = null,
)
