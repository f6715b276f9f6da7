/*
 * Translates a term online through the API held in the passed UiState, recording the term and
 * showing the result on success; a missing API, a null response or any exception hands off to
 * offlineTranslate.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.TranslateRequest

/**
 * 在线翻译用户 query；无 api 或请求失败时回落到离线翻译。
 */
internal suspend fun MainViewModel.queryFromGlossary(cur: UiState, term: String, industryContext: String?) {
    try {
        // The ?. call yields null when cur.api is null, which sends control to the offline branch.
        val resp = cur.api?.translate(
            TranslateRequest(
                term,
                cur.selectedLangs,
                industryContext,
            ),
        )
        if (resp != null) {
            _state.value = _state.value.copy(translateLoading = false, translateResult = resp)
            recordTranslate(term)
        } else {
            offlineTranslate(term, cur)
        }
    } catch (e: Exception) {
        offlineTranslate(term, cur)
    }
}
