/*
 * Persists login state (token, username, plan and paid-until time) in the private "auth"
 * SharedPreferences. Each setter writes asynchronously with apply. cachedPlanInfo derives an
 * offline plan view from these values. It treats a missing paid-until as no expiry and an
 * unparseable one as expired.
 */
package com.brivemex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.brivemex.app.data.model.PlanInfo
import java.time.Instant

/** 本地保存 JWT 与展示用用户名。 */
class AuthStore(private val context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var username: String
        get() = prefs.getString(KEY_USERNAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var plan: String
        get() = prefs.getString(KEY_PLAN, "free") ?: "free"
        set(value) = prefs.edit().putString(KEY_PLAN, value).apply()

    var paidUntil: String?
        get() = prefs.getString(KEY_PAID_UNTIL, null)
        set(value) = prefs.edit().putString(KEY_PAID_UNTIL, value).apply()

    /**
     * Removes all four keys in one edit, so no partial login state is left behind.
     */
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USERNAME).remove(KEY_PLAN).remove(KEY_PAID_UNTIL).apply()
    }

    fun isLoggedIn(): Boolean = !token.isNullOrEmpty()

    /**
     * Returns null when logged out. For example, plan "paid" with a past paidUntil gives valid
     * false, and plan "free" is never valid whatever paidUntil holds.
     */
    fun cachedPlanInfo(): PlanInfo? = if (isLoggedIn()) {
        val valid = plan == "paid" && (paidUntil == null || isPaidUntilValid(paidUntil))
        PlanInfo(plan, valid, paidUntil)
    } else {
        null
    }

    /**
     * A null or malformed value makes Instant.parse throw, which lands in the catch and counts as
     * expired.
     */
    fun isPaidUntilValid(iso: String?): Boolean = try {
        Instant.parse(iso).toEpochMilli() > System.currentTimeMillis()
    } catch (_: Exception) {
        false
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
        const val KEY_PLAN = "plan"
        const val KEY_PAID_UNTIL = "paid_until"
    }
}
