/*
 * Redeems a Pro code through the API, refreshes the account with refreshMe, then clears redeemBusy
 * and writes a message for the user into the state; HTTP errors are split into session expiry and
 * server-reported failures.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import com.brivemex.app.data.model.ApiError
import com.brivemex.app.data.model.RedeemRequest
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * 兑换 Pro 激活码。兑换后 refreshMe 刷新 plan，并把结果写入 redeemMessage。
 */
internal suspend fun MainViewModel.redeemProCode(api: BriveMexApi, code: String) {
    try {
        val resp = api.redeem(RedeemRequest(code))
        // refreshMe runs before the message is written and is called whether or not resp.ok is
        // true.
        refreshMe()
        _state.value = _state.value.copy(
            redeemBusy = false,
            redeemMessage = if (resp.ok) "兑换成功，Pro 已开通" else "兑换失败",
        )
    } catch (e: HttpException) {
        // A 401 ends the session and returns early, skipping error-body parsing.
        if (e.code() == 401) {
            forceLogout("登录已过期，请重新登录")
            _state.value = _state.value.copy(redeemBusy = false, redeemMessage = "登录已过期，请重新登录")
            return
        }
        val body = e.response()?.errorBody()?.string()
        // Prefers the server's ApiError.error text; if the body is absent or fails to decode,
        // falls back to friendlyError(e).
        val msg = body?.let { runCatching { Json.decodeFromString(ApiError.serializer(), it).error }.getOrNull() } ?: friendlyError(e)
        _state.value = _state.value.copy(redeemBusy = false, redeemMessage = msg)
    } catch (e: Exception) {
        _state.value = _state.value.copy(redeemBusy = false, redeemMessage = friendlyError(e))
    }
}
