/*
 * Fetches /api/me to mark the user logged in, update username and plan in state, persist plan
 * fields to authStore, then load the daily slang; a 401 forces logout and every other failure is
 * swallowed.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import retrofit2.HttpException

/** 通过 /api/me 刷新登录状态与 plan。401 → forceLogout；其它失败静默。 */
internal suspend fun MainViewModel.refreshMe(api: BriveMexApi) {
    try {
        val resp = api.me()
        val p = resp.plan
        // username falls back to the stored authStore.username when the response has no user.
        _state.value = _state.value.copy(
            loggedIn = true,
            username = resp.user?.username ?: authStore.username,
            plan = p,
            authError = null,
        )
        // /api/me 真数据同步持久化
        if (p != null) {
            authStore.plan = p.plan
            authStore.paidUntil = p.paidUntil
        }
        // 拉当日推荐
        loadDailySlang()
    } catch (e: HttpException) {
        if (e.code() == 401) forceLogout("登录已过期，请重新登录")
    } catch (_: Exception) {
        // 其它错误：静默忽略
    }
}
