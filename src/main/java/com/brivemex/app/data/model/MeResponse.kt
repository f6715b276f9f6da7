package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

/**
 * The signed-in user ([AuthUser]) together with their plan ([PlanInfo]).
 *
 * Both are nullable and default to null, so a bare `{}` (no `user`/`plan` key) decodes
 * without throwing.
 */
@Serializable
data class MeResponse(
    val user: AuthUser? = null,
    val plan: PlanInfo? = null,
)
