/*
 * Keeps translation maps in a private SharedPreferences file, keyed by the trimmed source text.
 * put flattens each map into one string with control-character separators, get splits that string
 * back into a map, and all() rebuilds every stored map through get.
 */
package com.brivemex.app.data

import android.content.Context
import android.content.SharedPreferences

class TranslationCache(private val context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("translation_cache", Context.MODE_PRIVATE)

    // Stored value format: lang VAL_SEP text, entries joined by LANG_SEP.
    operator fun get(source: String): Map<String, String>? {
        val key = source.trim()
        // An unknown key returns null, not an empty map.
        val raw = prefs.getString(key, null) ?: return null
        return runCatching {
            raw.split(LANG_SEP)
                .mapNotNull { entry ->
                    val idx = entry.indexOf(VAL_SEP)
                    // An entry like "de" VAL_SEP "Haus" becomes "de" to "Haus". An entry with no
                    // separator, or with one at index 0, is dropped.
                    if (idx > 0) entry.substring(0, idx) to entry.substring(idx + 1) else null
                }
                .toMap()
        }.getOrNull()
    }

    operator fun set(source: String, translations: Map<String, String>) = put(source, translations)

    fun put(source: String, translations: Map<String, String>) {
        val key = source.trim()
        // Blank sources and empty maps are never stored, so get never sees an empty stored value
        // from this path.
        if (key.isEmpty() || translations.isEmpty()) return
        val raw = translations.entries.joinToString(LANG_SEP) { "${it.key}$VAL_SEP${it.value}" }
        // apply() writes asynchronously, but a later get reads the updated in-memory value.
        prefs.edit().putString(key, raw).apply()
    }

    /**
     * Non-string values and blank keys are skipped before parsing.
     */
    fun all(): List<Pair<String, Map<String, String>>> = prefs.all.mapNotNull { (k, v) ->
        if (k.isBlank() || v !is String) null else get(k)?.let { k to it }
    }

    companion object {
        private const val LANG_SEP = "\u0001"
        private const val VAL_SEP = "\u0002"
    }
}
