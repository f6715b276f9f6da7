/*
 * Serializable pair of optional app name and API version, each null when omitted.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RMeta(
    val app: String? = null,
    val apiVersion: Int? = null
)
