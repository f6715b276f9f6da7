/*
 * Checks an order number with the server and writes the outcome into the view model state,
 * clearing orderVerifyBusy on every path. On a response it calls refreshMe() and then reports
 * success or failure, adding the month count when present; for example, ok with 3 months gives
 * "开通成功，已开通 3 个月".
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import com.brivemex.app.data.model.AfdianVerifyRequest
import com.brivemex.app.data.model.ApiError
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * 爱发电订单校验。
 */
suspend fun MainViewModel.verifyAfdianOrder(api: BriveMexApi, orderNo: String) {
    try {
        val resp = api.afdianVerify(AfdianVerifyRequest(orderNo))
        // Runs even when ok is false. If it throws, the catch blocks report the error instead.
        refreshMe()
        val months = resp.order?.months
        _state.value = _state.value.copy(
            orderVerifyMessage = (if (resp.ok) "开通成功" else "校验未通过") +
                (months?.let { "，已开通 $it 个月" } ?: ""),
            orderVerifyBusy = false
        )
    } catch (e: HttpException) {
        // 优先使用服务端返回的错误信息
        val apiMsg = e.response()?.errorBody()?.string()
            ?.let { runCatching { Json.decodeFromString(ApiError.serializer(), it) }.getOrNull()?.error }
        // For an HTTP error, the error field of the JSON body is shown when the body parses.
        // Otherwise friendlyError(e) is shown.
        _state.value = _state.value.copy(
            orderVerifyMessage = apiMsg ?: friendlyError(e),
            orderVerifyBusy = false
        )
    } catch (e: Exception) {
        _state.value = _state.value.copy(
            orderVerifyMessage = friendlyError(e),
            orderVerifyBusy = false
        )
    }
}
