/*
 * Keeps a capped, newest-first list of translated terms as one JSON string in private shared
 * preferences. Each change loads the whole list, rewrites it, saves it back and returns the new
 * list, while clear drops the key. Unreadable stored JSON counts as an empty history.
 */
package com.brivemex.app.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class TranslateHistoryRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(TranslateHistoryEntry.serializer())

    fun load(): List<TranslateHistoryEntry> {
        val raw = prefs.getString(KEY_ENTRIES, null) ?: return emptyList()
        // Corrupt or incompatible JSON falls back to an empty list instead of throwing.
        return runCatching { json.decodeFromString(serializer, raw) }
            .getOrDefault(emptyList())
    }

    fun add(term: String): List<TranslateHistoryEntry> {
        val trimmed = term.trim()
        if (trimmed.isEmpty()) return load()
        val current = load()
        // Newest entry first; duplicates (case-insensitive) keep only the newest occurrence
        val updated = buildList {
            add(TranslateHistoryEntry(trimmed, System.currentTimeMillis()))
            current.forEach { add(it) }
        }.distinctBy { it.term.lowercase() }
            .take(MAX_ENTRIES)
        save(updated)
        return updated
    }

    fun remove(term: String): List<TranslateHistoryEntry> {
        // Matching ignores case but not surrounding whitespace, since this argument is not
        // trimmed.
        val updated = load().filterNot { it.term.equals(term, ignoreCase = true) }
        save(updated)
        return updated
    }

    fun clear() {
        prefs.edit().remove(KEY_ENTRIES).apply()
    }

    private fun save(entries: List<TranslateHistoryEntry>) {
        prefs.edit().putString(KEY_ENTRIES, json.encodeToString(serializer, entries)).apply()
    }

    companion object {
        private const val PREFS_NAME = "translate_history"
        private const val KEY_ENTRIES = "entries"
        const val MAX_ENTRIES = 50
    }
}
