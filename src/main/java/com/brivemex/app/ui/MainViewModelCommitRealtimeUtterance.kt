/*
 * Translates one utterance through the AI cache, then the AI endpoint, then the offline
 * dictionary, and stops at the first non-empty result. It appends the result with a source label
 * to the realtime history.
 */
package com.brivemex.app.ui

import android.app.Application

import com.brivemex.app.data.OfflineDictLoader
import com.brivemex.app.data.model.TranslateTextRequest

import retrofit2.HttpException

internal suspend fun MainViewModel.commitRealtimeUtterance(cur: UiState, source: String) {
    var results: Map<String, String> = emptyMap()
    var label: String? = null
    // A null plan counts as unpaid, so AI is skipped.
    val aiOn = cur.realtimeAiOn && cur.aiConfigured && cur.api != null && (cur.plan?.paidActive == true)

    // 1. hit from the AI translation cache (offline-capable)
    translationCache[source]?.takeIf { it.isNotEmpty() }?.let {
        results = it
        label = "已缓存（离线可用）"
    }

    // 2. AI translation when the AI switch is on, AI is configured and the plan is paid
    if (results.isEmpty() && aiOn) {
        try {
            val res = cur.api?.translateText(TranslateTextRequest(source, cur.selectedLangs))
            val trans = res?.translations ?: emptyMap()
            if (trans.isNotEmpty()) {
                results = trans
                label = "AI 翻译"
                translationCache[source] = trans
            } else label = "AI 翻译无结果，已回退离线"
        } catch (e: HttpException) {
            // HTTP errors only set a label. Results stay empty, so the dictionary below still
            // runs, and a hit there overrides this label.
            label = when (e.code()) {
                401 -> "请先登录后再使用 AI 翻译"
                402 -> "AI 额度已用完（今日/本月），请查看方案状态"
                else -> "AI 翻译失败，已回退离线"
            }
        } catch (e: Exception) {
            label = "AI 翻译失败，已回退离线"
        }
    }

    // 3. offline dictionary fallback
    if (results.isEmpty()) {
        val dict = OfflineDictLoader.load(getApplication<Application>())
        val term = OfflineDictLoader.searchTerm(dict, source)
        if (term != null) {
            results = term.translations
            label = "离线词典（无需网络）"
        } else if (label == null) {
            val paid = cur.plan?.paidActive == true
            label = if (!paid) "离线词库未收录该词；开通 Pro 后可 AI 联网翻译"
            else "离线未收录该词，AI 翻译可用（请开启 AI 开关）"
        }
    }

    val entry = RealtimeEntry(source = source, translations = results, note = label)
    // History is rebuilt from cur, not the current state, and keeps only the newest 20 entries.
    // For example, 20 existing entries plus this one drops the oldest.
    _state.value = _state.value.copy(
        realtimeResults = (cur.realtimeResults + entry).takeLast(20),
        realtimeLoading = false
    )
}
