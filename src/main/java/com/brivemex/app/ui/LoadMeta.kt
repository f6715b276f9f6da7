/*
 * Loads languages, industries, scenes and the AI flag from the server into state. On any failure
 * it fills industries and scenes from the offline dictionary instead. Both paths store this api
 * client and clear metaLoading and metaError.
 */
package com.brivemex.app.ui

import com.brivemex.app.data.BriveMexApi
import com.brivemex.app.data.OfflineDictLoader
import com.brivemex.app.data.model.Industry
import com.brivemex.app.data.model.Scene

suspend fun loadMeta(api: BriveMexApi, model: MainViewModel) {
    try {
        val meta = api.meta()
        // A newer loadMeta (another base URL) has replaced this client: its answer is stale.
        if (model._state.value.api !== api) return
        model._state.value = model._state.value.copy(
            api = api,
            languages = meta.languages,
            industries = meta.industries,
            scenes = meta.scenes,
            aiConfigured = meta.aiConfigured,
            metaError = null,
            metaLoading = false,
        )
    } catch (_: Exception) {
        // This is the same staleness check as on success, so a superseded client's failure cannot
        // overwrite newer data.
        if (model._state.value.api !== api) return
        // 加载失败时回退到离线词典
        val offline = OfflineDictLoader.load(model.getApplication())
        model._state.value = model._state.value.copy(
            api = api,
            languages = model._state.value.languages.ifEmpty { model.defaultLanguages() },
            industries = offline.industries.map { Industry(it.id, it.name, it.description) },
            scenes = offline.scenes.map { Scene(it.id, it.name, it.description, it.emoji) },
            metaError = null,
            metaLoading = false,
        )
    }
}
