package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi

/**
 * Both outcomes reset checkUpdateLoading; a failure leaves versionInfo unchanged.
 */
internal suspend fun MainViewModel.checkUpdate(api: BriveMexApi) {
    try {
        val info = api.version()
        _state.value = _state.value.copy(checkUpdateLoading = false, versionInfo = info)
    } catch (e: Exception) {
        _state.value = _state.value.copy(checkUpdateLoading = false, updateError = friendlyError(e))
    }
}
