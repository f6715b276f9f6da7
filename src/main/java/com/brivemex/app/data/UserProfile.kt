/*
 * Serializable user record with id, name, plan and optional paid-until text; defaults fill missing
 * fields.
 */
package com.brivemex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val id: Int = 0,
    val username: String = "",
    val plan: String = "free",
    val paidUntil: String? = null
)
