package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi

/**
 * Both outcomes reset checkingUpdate; a failure leaves versionInfo unchanged.
 */
internal suspend fun MainViewModel.checkUpdate(api: BriveMexApi) {
    try {
        val info = api.version()
        _state.value = _state.value.copy(checkingUpdate = false, versionInfo = info)
    } catch (e: Exception) {
        _state.value = _state.value.copy(checkingUpdate = false, updateError = friendlyError(e))
    }
}
