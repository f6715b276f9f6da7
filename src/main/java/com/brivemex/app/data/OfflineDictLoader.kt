/*
 * Loads a JSON dictionary from the app's assets, keeps it in memory, and looks things up in its
 * industries, scenes and terms. Call load first to get the OfflineDict that the match and search
 * methods take as an argument. Those lookup methods keep no state. Each one scans the lists in
 * order and returns the first hit.
 */
package com.brivemex.app.data

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * 加载 assets/offline_dict.json 并提供查询方法。
 */
object OfflineDictLoader {

    private const val ASSET = "offline_dict.json"

    /**
     * Volatile so that the unlocked first check sees a dictionary that another thread has stored.
     * It stays null until a decode succeeds.
     */
    @Volatile
    private var cached: OfflineDict? = null

    fun load(context: Context): OfflineDict {
        cached?.let { return it }
        synchronized(this) {
            // The second check inside the lock stops two threads that both missed the fast path
            // from decoding the asset twice.
            cached?.let { return it }
            val text = try {
                context.assets.open(ASSET).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                null
            } ?: return OfflineDict()
            // Decode errors are not caught here and reach the caller.
            val loaded = offlineJson.decodeFromString(OfflineDict.serializer(), text)
            cached = loaded
            return loaded
        }
    }

    /** 根据关键词匹配到一个行业（简单子串扫描）。 */
    fun matchIndustry(dict: OfflineDict, query: String): OffIndustry? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        // The first industry in list order wins. The id must equal the query, while the other
        // fields only need to contain it, all ignoring case. For example, " Bank " becomes "bank"
        // and matches the name "Banking".
        return dict.industries.firstOrNull { ind ->
            ind.name.contains(q, ignoreCase = true) ||
                ind.id.equals(q, ignoreCase = true) ||
                ind.description?.contains(q, ignoreCase = true) == true ||
                ind.terms.any { it.en.contains(q, true) }
        }
    }

    fun matchScene(dict: OfflineDict, query: String): OffScene? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        // Uses the same rules and order as matchIndustry, applied to scenes.
        return dict.scenes.firstOrNull { scene ->
            scene.name.contains(q, true) ||
                scene.id.equals(q, true) ||
                scene.description?.contains(q, true) == true ||
                scene.terms.any { it.en.contains(q, true) }
        }
    }

    /** 按词查找中英文术语（先精确匹配，再模糊包含）。 */
    fun searchTerm(dict: OfflineDict, query: String): OffTerm? {
        val q = query.trim()
        val qLower = q.lowercase()
        if (q.isEmpty()) return null

        // 先在行业里找
        for (ind in dict.industries) {
            ind.terms.firstOrNull {
                // en ignores case, but zh must equal the trimmed query exactly.
                it.en.equals(qLower, true) || it.zh == q
            }?.let { return it }
        }
        // 再在场景里找
        for (sc in dict.scenes) {
            sc.terms.firstOrNull {
                it.en.equals(qLower, true) || it.zh == q
            }?.let { return it }
        }
        // 模糊包含
        for (ind in dict.industries) {
            ind.terms.firstOrNull {
                it.en.contains(qLower, true) || it.zh.contains(q)
            }?.let { return it }
        }
        for (sc in dict.scenes) {
            sc.terms.firstOrNull {
                it.en.contains(qLower, true) || it.zh.contains(q)
            }?.let { return it }
        }
        return null
    }
}

/** The Json that the offline dictionary is decoded with; keys the classes lack are skipped. */
internal val offlineJson = Json { ignoreUnknownKeys = true }
