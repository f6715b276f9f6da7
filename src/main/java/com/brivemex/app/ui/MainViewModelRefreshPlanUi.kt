/*
 * Re-fetches /api/me on demand and, unlike the silent refreshMe, reports the outcome in
 * planRefreshMessage and clears planRefreshing on each handled path, also writing plan fields back
 * to authStore.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import retrofit2.HttpException

/**
 * 刷新 plan 显示 — /api/me 拉真 plan 写回 _state + authStore，并给出 refreshPlanMessage。
 * 401 → forceLogout。
 */
internal suspend fun MainViewModel.refreshPlanUi(api: BriveMexApi) {
    try {
        val resp = api.me()
        val p = resp.plan
        _state.value = _state.value.copy(
            loggedIn = true,
            username = resp.user?.username ?: authStore.username,
            plan = p,
            planRefreshing = false,
            planRefreshMessage = when {
                // Checked in order: no plan, active paid plan, then free plan, where for example
                // freeDailyTrial 5 and todayUsed 7 give maxOf(0, -2) = 0 remaining.
                p == null -> "已刷新"
                // Keeps only the part of paidUntil before its first T.
                p.paidActive -> "Pro 有效至 ${p.paidUntil?.substringBefore("T")}"
                else -> "免费方案（今日 AI 剩余 ${maxOf(0, p.freeDailyTrial - p.todayUsed)} 条）"
            },
        )
    // 写回 authStore
        authStore.plan = resp.user?.plan ?: authStore.plan
        // plan keeps the previously stored value when resp.user?.plan is null, while paidUntil
        // takes the plan's value, else the user's, and becomes null when both are missing.
        authStore.paidUntil = p?.paidUntil ?: resp.user?.paidUntil
    } catch (e: Exception) {
        // All exceptions land here and are split by type: a 401 forces logout with a fixed
        // message, others show friendlyError(e).
        if (e is HttpException && e.code() == 401) {
            forceLogout("登录已过期，请重新登录")
            _state.value = _state.value.copy(
                planRefreshing = false,
                planRefreshMessage = "登录已过期，请重新登录",
            )
        } else {
            _state.value = _state.value.copy(
                planRefreshing = false,
                planRefreshMessage = friendlyError(e),
            )
        }
    }
}
