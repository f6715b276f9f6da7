/*
 * Turns a source language code into recognizer intent extras. A known code maps to a fixed locale
 * tag, which is set as both the language and the preference, with results limited to it. Any other
 * code, such as "auto", leaves the language unset.
 */
package com.brivemex.app.ui

import android.content.Intent
import android.os.Build
import android.speech.RecognizerIntent

/**
 * 把界面源语言代码映射为系统 SpeechRecognizer 使用的 BCP-47 区域标签。
 *
 * 未知代码（如 auto）交由系统自动语言检测。
 */
object SpeechLocale {
    private fun localeFor(code: String): String? = when (code) {
        "zh" -> "zh-CN"
        "en" -> "en-US"
        "ja" -> "ja-JP"
        "ko" -> "ko-KR"
        "fr" -> "fr-FR"
        "es" -> "es-ES"
        "it" -> "it-IT"
        "yue" -> "yue-Hant-HK"
        "id" -> "id-ID"
        else -> null
    }

    /** 按源语言向识别 Intent 写入语言设置 */
    fun applyTo(intent: Intent, sourceLang: String) {
        val locale = localeFor(sourceLang)
        if (locale == null) {
            // auto：交系统自动语言检测（Android 13+），否则回落默认
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.putExtra(
                    "android.speech.extra.AUTO_LANGUAGE_DETECTION_ENABLED",
                    true,
                )
            }
            return
        }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale)
        // 只返回首选语言的结果
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true)
    }
}
