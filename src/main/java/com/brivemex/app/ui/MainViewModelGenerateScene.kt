/*
 * Requests an AI scene for the trimmed scene input and the selected languages. A null api or
 * result, or any failure, goes to offlineScene.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import com.brivemex.app.data.SceneRequest

import retrofit2.HttpException

internal suspend fun MainViewModel.generateScene(api: BriveMexApi?, cur: UiState) {
    try {
        val s = api?.scene(SceneRequest(cur.sceneInput.trim(), cur.selectedLangs))
        if (s != null) {
            _state.value = _state.value.copy(sceneLoading = false, sceneResult = s)
        } else {
            // 未配置 AI → 离线回退
            offlineScene(cur)
        }
    } catch (e: HttpException) {
        // Only a 401 is handled differently: it forces logout, clears sceneLoading and stops
        // without an offline result.
        if (e.code() == 401) { forceLogout("登录已过期，请重新登录"); _state.value = _state.value.copy(sceneLoading = false, sceneError = "登录已过期，请重新登录"); return }
        offlineScene(cur)
    } catch (e: Exception) {
        offlineScene(cur)
    }
}
