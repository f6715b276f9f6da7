/*
 * Carries plan status, quotas, usage and cost figures as one serializable record; fields absent
 * from the input decode to these defaults, which describe an unused free plan.
 */
package com.brivemex.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanInfo(
    val plan: String = "free",
    val paidActive: Boolean = false,
    val paidUntil: String? = null,
    val todayUsed: Int = 0,
    val freeDailyTrial: Int = 5,
    val monthUsed: Int = 0,
    val monthTokens: Long = 0,
    val monthCost: Double = 0.0,
    val paidMonthlyQuota: Int = 5000,
    val priceMonthly: Double = 19.0,
    val canUseAi: Boolean = false,
    val reason: String? = null
)
