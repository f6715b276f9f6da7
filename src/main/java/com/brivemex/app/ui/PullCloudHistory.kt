package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import com.brivemex.app.data.TranslateHistoryEntry
import com.brivemex.app.data.TranslateHistoryRepository

/** 云端拉取：合并到本地翻译历史 + 缓存历史存入翻译缓存 */
suspend fun pullCloudHistory(api: BriveMexApi, model: MainViewModel) {
    try {
        val r = api.syncPull()
        // 仅处理翻译历史
        val rawCandidates = r.history
            .filter { it.type == "translate" }
            .map { it.source }
        val existing = model.historyRepo.load()
        // Cloud terms come first, so they win case-insensitive duplicates; at most 50 are kept.
        val merged = (rawCandidates + existing.map { it.term })
            .distinctBy { it.lowercase() }
            .map { TranslateHistoryEntry(it, 0L) }
            .take(TranslateHistoryRepository.MAX_ENTRIES)
        // Only the term is passed on; the 0L timestamp is dropped. add() puts each term first, so
        // the list is added from its end to keep merged's order.
        merged.asReversed().forEach { entry ->
            model.historyRepo.add(entry.term)
        }
        // State is reloaded from the repo so it matches what was stored.
        model._state.value = model._state.value.copy(translateHistory = model.historyRepo.load())
        // 缓存历史也存入翻译缓存
        r.history.filter { it.type == "cache" }.forEach { item ->
            if (item.source.isNotBlank() && item.translations.isNotEmpty()) {
                model.translationCache.put(item.source, item.translations)
            }
        }
    } catch (_: Exception) {
        // 云端拉取失败不影响本地功能
    }
}
