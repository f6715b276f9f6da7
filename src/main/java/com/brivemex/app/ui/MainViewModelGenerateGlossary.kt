/*
 * Requests an AI glossary for the trimmed industry input and the selected languages. It falls back
 * to offlineGlossary when api is null, the call returns null, or the call fails.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.GlossaryRequest
import com.brivemex.app.data.BriveMexApi

import retrofit2.HttpException

internal suspend fun MainViewModel.generateGlossary(api: BriveMexApi?, cur: UiState) {
    try {
        val g = api?.glossary(GlossaryRequest(cur.industryInput.trim(), cur.selectedLangs))
        if (g != null) {
            _state.value = _state.value.copy(glossaryLoading = false, glossary = g)
        } else {
            // 未配置 AI → 离线回退
            offlineGlossary(cur)
        }
    } catch (e: HttpException) {
        // A 401 logs out and reports an error instead of falling back, and return skips the
        // offline path.
        if (e.code() == 401) { forceLogout("登录已过期，请重新登录"); _state.value = _state.value.copy(glossaryLoading = false, glossaryError = "登录已过期，请重新登录"); return }
        offlineGlossary(cur)
    } catch (e: Exception) {
        offlineGlossary(cur)
    }
}
