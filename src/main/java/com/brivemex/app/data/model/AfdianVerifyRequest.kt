/*
 * Serializable payload with a single order number, which has no default and must be supplied.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AfdianVerifyRequest(
    val orderNo: String
)
