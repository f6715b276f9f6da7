/*
 * Wraps one TextToSpeech engine per composition. rememberTts creates it from the stored app
 * context and shuts it down when the composable leaves or the context changes.
 */
package com.brivemex.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import java.util.Locale

/** Reads text aloud through Android's TextToSpeech, in the voice of the given app language code. */
class TtsManager(context: Context) {
    private val tts = TextToSpeech(context) { }

    fun speak(text: String, langCode: String) {
        if (text.isBlank()) return
        // zh maps to simplified Chinese and yue to zh-HK. Any other code is read as a BCP 47 tag,
        // so "ja" gives Japanese.
        tts.setLanguage(
            when (langCode) {
                "zh" -> Locale.SIMPLIFIED_CHINESE
                "yue" -> Locale("zh", "HK")
                else -> Locale.forLanguageTag(langCode)
            },
        )
        // QUEUE_FLUSH drops whatever is still being spoken, so a new request interrupts the
        // previous one.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "brivemex-$langCode")
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}

/** One TtsManager per composition, shut down when it leaves; null when no context has been set. */
@Composable
fun rememberTts(): TtsManager? {
    val context = UIHolder.context ?: return null
    val tts = remember(context) { TtsManager(context) }
    DisposableEffect(tts) {
        onDispose { tts.shutdown() }
    }
    return tts
}
