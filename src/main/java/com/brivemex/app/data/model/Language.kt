package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * A learnable language.
 *
 * All fields are required.
 */
@Serializable
data class Language(
    val code: String,
    val name: String,
    val nativeName: String,
    val flag: String,
)
