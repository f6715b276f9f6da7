/*
 * Fetches the daily slang and writes either the result or an error message into the view model's
 * state, and every path clears slangBusy.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import retrofit2.HttpException

suspend fun loadDailySlang(api: BriveMexApi, cur: UiState, model: MainViewModel) {
    try {
        // A blank slangLang becomes null, so no language is passed to dailySlang.
        val lang = cur.slangLang.takeIf { it.isNotBlank() }
        val response = api.dailySlang(lang)
        // The copy starts from the current _state.value rather than cur, which keeps changes made
        // while the request ran.
        model._state.value = model._state.value.copy(
            dailySlang = response,
            slangBusy = false,
            slangExpanded = false,
        )
    } catch (e: HttpException) {
        // A 401 forces a logout before the error is recorded.
        if (e.code() == 401) model.forceLogout("登录已过期，请重新登录")
        model._state.value = model._state.value.copy(
            slangBusy = false,
            slangError = "俚语加载失败（${e.code()}）",
        )
    } catch (e: Exception) {
        model._state.value = model._state.value.copy(
            slangBusy = false,
            slangError = "俚语加载失败，请检查网络",
        )
    }
}
