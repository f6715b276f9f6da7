/*
 * Replaces payProviders with the server's list, and on any exception it leaves the previous list
 * in state.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi

/** 拉取支付渠道并填入 state（不设置 loading）。 */
suspend fun loadPayProviders(api: BriveMexApi, model: MainViewModel) {
    try {
        val r = api.payChannels()
        model._state.value = model._state.value.copy(payProviders = r.providers)
    } catch (_: Exception) {
        // 支付渠道加载失败时忽略
    }
}
