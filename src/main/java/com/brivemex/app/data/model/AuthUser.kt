/*
 * Serializable user record; fields missing from the input decode to their defaults, with plan set
 * to "free".
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: Int = 0,
    val username: String = "",
    val plan: String = "free",
    val paidUntil: String? = null,
)
