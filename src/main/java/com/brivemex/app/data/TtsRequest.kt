/*
 * Serializable payload holding text to speak and its language code.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TtsRequest(
    val text: String,
    val lang: String,
)
