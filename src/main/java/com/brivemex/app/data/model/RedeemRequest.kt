/*
 * Serializable request carrying one required code string, with no default value.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable data class RedeemRequest(val code: String)
