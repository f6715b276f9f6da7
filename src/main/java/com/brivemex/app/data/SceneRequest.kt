/*
 * Serializable data pairing one scene string with a list of langs strings.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SceneRequest(
    val scene: String,
    val langs: List<String>,
)
