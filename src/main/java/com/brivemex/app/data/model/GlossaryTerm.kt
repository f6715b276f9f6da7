/*
 * Serializable term record: en and zh are required, and missing maps decode as empty.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GlossaryTerm(
    val en: String,
    val zh: String,
    val translations: Map<String, String> = emptyMap(),
    val phonetics: Map<String, String> = emptyMap(),
)
