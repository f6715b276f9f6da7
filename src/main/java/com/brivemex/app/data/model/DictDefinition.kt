/*
 * Serializable dictionary definition record; every field defaults to empty, so absent keys still
 * decode.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DictDefinition(
    val pos: String = "",
    val meaning: String = "",
    val example: String = "",
    val exampleZh: String = ""
)
