/*
 * Runs continuous speech recognition. start() creates a recognizer and begins listening, and each
 * final result or recoverable error schedules a restart on the main-thread handler. stop() clears
 * the active flag, cancels pending restarts and releases the recognizer. Partial text goes to
 * onPartial, and final text goes to onFinal only when it differs from the previous final text. The
 * active flag gates every relaunch, so callbacks that arrive after stop() never start listening
 * again. targetLang is only stored here for the caller.
 */
package com.brivemex.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * 实时翻译引擎封装。
 *
 * 使用 Android 原生 SpeechRecognizer 做连续语音识别，识别到的文本通过 [onPartial]（中间结果）
 * 和 [onFinal]（最终结果）回调给 UI。调用方决定如何处理最终文本。
 */
class RealtimeTranslator(
    private val context: Context,
    private val sourceLang: String,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /**
     * Holds the last text sent to onFinal, so an identical result in a row is dropped; for
     * example, "hello" twice fires onFinal once. It is not reset by stop(), so the check also
     * spans a stop() and start().
     */
    private var lastFinal = ""
    /**
     * True from start() until stop() or a failed launch; onError, launchListening and the delayed
     * restart all check it.
     */
    private var active = false

    /** The language the caller translates into, or null when several or none are selected. */
    var targetLang: String? = null
        private set

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim() ?: return
            // A partial result that is empty after trimming is not forwarded.
            if (text.isNotEmpty()) onPartial(text)
        }

        override fun onResults(results: Bundle?) {
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim() ?: ""
            if (text.isNotEmpty() && text != lastFinal) {
                lastFinal = text
                onFinal(text)
            }
            // 识别完一句，立刻重新开始监听（连续识别）
            restart()
        }

        override fun onError(error: Int) {
            // Errors that arrive after stop() are ignored, so releasing the recognizer cannot
            // trigger a restart.
            if (!active) return
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                    // 无语音/超时，重启即可
                    restart()
                }
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    // A busy recognizer waits 800 ms, and restart() then adds RESTART_DELAY_MS, so
                    // relaunch comes about 1200 ms after the error.
                    handler.postDelayed({ restart() }, 800)
                }
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    // Does not restart. stop() releases the recognizer, so a later start() works.
                    stop()
                    onError("缺少录音权限，请在系统设置中开启")
                }
                else -> {
                    Log.e(TAG, "Recognition error: $error")
                    // 其他错误也尝试重启
                    restart()
                }
            }
        }
    }

    /** 开始连续语音识别 */
    fun start() {
        // A second call while active does nothing, so only one recognizer exists at a time.
        if (active) return
        active = true
        val sr = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = sr
        sr.setRecognitionListener(listener)
        launchListening(sr)
    }

    /** 停止识别，释放资源 */
    fun stop() {
        active = false
        // Drops any queued restart so that it cannot run against the released recognizer.
        handler.removeCallbacksAndMessages(null)
        recognizer?.stopListening()
        recognizer?.destroy()
        recognizer = null
    }

    fun setTargetLang(lang: String?) {
        targetLang = lang
    }

    /** 销毁 */
    fun destroy() = stop()

    private fun launchListening(sr: SpeechRecognizer) {
        if (!active) return
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // 按界面源语言指定识别语种
            SpeechLocale.applyTo(this, sourceLang)
            // 只返回一条识别结果
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        try {
            sr.startListening(intent)
        } catch (e: Exception) {
            Log.e(TAG, "startListening failed", e)
            onError("无法启动语音识别引擎")
            // Clearing active makes any pending restart skip relaunching; the recognizer is
            // released so that a later start() builds a new one without leaking this one.
            active = false
            recognizer = null
            sr.destroy()
        }
    }

    /**
     * Cancels every queued callback first, so a burst of results or errors collapses into one
     * relaunch 400 ms after the last one. The recognizer is read when the callback runs, so a
     * stop() in between leaves nothing to launch.
     */
    private fun restart() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            if (active) recognizer?.let { launchListening(it) }
        }, RESTART_DELAY_MS)
    }

    companion object {
        private const val TAG = "RealtimeTranslator"
        private const val RESTART_DELAY_MS = 400L

        /** 检查设备是否支持实时语音识别 */
        fun isSupported(context: Context): Boolean {
            return SpeechRecognizer.isRecognitionAvailable(context)
        }
    }
}
