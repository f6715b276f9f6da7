/*
 * Request body for the glossary call: an industry and a list of languages.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GlossaryRequest(val industry: String, val langs: List<String>)
