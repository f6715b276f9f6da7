/*
 * Realtime speech translation screen: a recognizer sends partial and final speech text into the
 * view model, and this screen shows the live transcript, a loading card and a newest-first list of
 * translated utterances, which text-to-speech can read aloud. The view model's UiState holds all
 * the screen data, and the screen changes it only through view-model setters. A RealtimeTranslator
 * is rebuilt whenever the source language changes and is torn down by a keyed effect. Listening
 * needs the record-audio permission, a target language fixed before start, and the listening flag
 * raised before the recognizer is started.
 */
package com.brivemex.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.RealtimeEntry
import com.brivemex.app.ui.RealtimeTranslator
import com.brivemex.app.ui.TtsManager
import com.brivemex.app.ui.UiState
import com.brivemex.app.ui.rememberTts

@Composable
fun RealtimeScreen(
    state: UiState,
    vm: MainViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    showControls: Boolean = true,
) {
    val context = LocalContext.current
    // The TTS handle can be null, so every speak call below checks it first and speaker icons are
    // hidden without it.
    val tts = rememberTts()
    // Checked once when the screen enters composition, so the early return below takes the same
    // branch on every recomposition and the hooks after it keep stable positions.
    val supported = remember { RealtimeTranslator.isSupported(context) }

    // Keyed on Unit, so it runs once on entry; leaving the screen clears the listening flag so the
    // view model does not keep reporting a session with no screen.
    DisposableEffect(Unit) {
        vm.setRealtimeSupported(supported)
        onDispose {
            vm.setRealtimeListening(false)
        }
    }

    // Unsupported devices get only a centered message; no permission state, recognizer or list is
    // created.
    if (!supported) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("此设备不支持语音识别", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text("需要系统提供语音识别服务（如 Google Speech / 手机厂商语音引擎）", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }

    // Read once when the screen is first composed; after that, only the permission launcher's
    // result updates it.
    var hasMicPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The result only updates the flag; the user must tap the listen button again to actually
    // start.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasMicPermission = it }

    // Wrapped in rememberUpdatedState so the callbacks handed to the recognizer are the latest
    // view-model references rather than ones captured on an earlier composition.
    val onPartial by rememberUpdatedState(vm::setRealtimeTranscript)
    val onFinal by rememberUpdatedState(vm::commitRealtimeUtterance)
    // On any recognizer error the message is ignored: listening is turned off and the live
    // transcript cleared, so the UI drops back to its idle state.
    val onError by rememberUpdatedState({ _: String ->
        vm.setRealtimeListening(false)
        vm.setRealtimeTranscript("")
    })

    // Keyed on the source language, so picking another source language builds a new recognizer.
    // The effect keyed on the translator below then destroys the old one and, while listening,
    // starts the new one.
    val translator = remember(state.sourceLang) {
        RealtimeTranslator(
            context,
            state.sourceLang,
            onPartial,
            onFinal,
            onError,
        )
    }

    // Runs for each new translator: on the first composition, or after a source-language change
    // while listening, it starts the recognizer at once; disposal destroys the translator that is
    // being replaced or left behind.
    DisposableEffect(translator) {
        if (state.realtimeListening) translator.start()
        onDispose { translator.destroy() }
    }

    // Auto-speak the newest entry whenever the number of results changes
    val autoSpeak = state.realtimeAutoSpeak
    // Read during composition and captured by the effect, so the effect sees the values from the
    // recomposition in which the count changed.
    val latestEntry = state.realtimeResults.lastOrNull()
    val resultCount = state.realtimeResults.size
    // Keyed only on the result count, so it also runs when the screen is first composed and would
    // speak the last existing entry if auto-speak is on.
    LaunchedEffect(resultCount) {
        if (latestEntry == null) return@LaunchedEffect
        if (autoSpeak && tts != null && latestEntry.translations.isNotEmpty()) {
            // Picks the first selected language, in selection order, that has a translation: with
            // selectedLangs [ja, en] and translations only for en, English is spoken.
            val targetLang = state.selectedLangs.firstOrNull { it in latestEntry.translations.keys }
            if (targetLang != null) {
                val text = latestEntry.translations[targetLang] ?: latestEntry.source
                tts.speak(text, targetLang)
            }
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title
        item {
            Text("实时语音翻译", style = MaterialTheme.typography.headlineSmall)
        }

        // Auto-speak toggle
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动朗读", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.weight(1f))
                // Flips the stored flag from its current value; the icon and tint below show the
                // new state after recomposition.
                PressableButton(
                    enabled = true,
                    onClick = { vm.setRealtimeAutoSpeak(!state.realtimeAutoSpeak) },
                    modifier = Modifier,
                ) {
                    Icon(
                        imageVector = if (state.realtimeAutoSpeak) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff,
                        contentDescription = "自动朗读",
                        modifier = Modifier.size(20.dp),
                        tint = if (state.realtimeAutoSpeak) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
                    )
                }
            }
        }

        // AI switch (Pro)
        item { RealtimeAiStatusRow(state, vm) }

        // Source language
        item {
            // Each row has its own remembered scroll state, so scrolling the source row does not
            // move the target row.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                state.languages.forEach { lang ->
                    TextButton(onClick = { vm.setSourceLang(lang.code) }) {
                        Text(
                            lang.name,
                            color = if (lang.code == state.sourceLang) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
            }
        }

        // Target languages
        item {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                state.languages.forEach { lang ->
                    TextButton(onClick = { vm.toggleLang(lang.code) }) {
                        Text(
                            lang.name,
                            color = if (lang.code in state.selectedLangs) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
            }
        }

        // Listening status
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (state.realtimeListening) "正在聆听…" else "未在聆听",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.secondary,
                )
                Spacer(Modifier.weight(1f))
                // The clear button appears only while there is non-blank live text to clear.
                if (state.realtimeTranscript.isNotBlank()) {
                    TextButton(onClick = { vm.setRealtimeTranscript("") }) {
                        Text("清除识别", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        // Controls
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showControls) {
                    // Stops the recognizer and resets listening and transcript before navigating,
                    // so the view model is idle when the caller takes over.
                    PressableButton(
                        enabled = true,
                        onClick = {
                            translator.stop()
                            vm.setRealtimeListening(false)
                            vm.setRealtimeTranscript("")
                            onBack()
                        },
                        modifier = Modifier,
                    ) { Text("返回") }
                    Spacer(Modifier.width(10.dp))
                }

                // Listen button
                FilledTonalButton(
                    onClick = {
                        if (state.realtimeListening) {
                            // Stopping mirrors the back action but stays on the screen.
                            translator.stop()
                            vm.setRealtimeListening(false)
                            vm.setRealtimeTranscript("")
                        } else if (!hasMicPermission) {
                            // Without permission the tap only requests it; recognition is not
                            // started in this branch.
                            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            // A target is passed only when exactly one non-blank language is
                            // selected: ["en"] gives "en", while ["en","ja"] or an empty list
                            // gives null.
                            val targetLang = if (state.selectedLangs.size == 1 && state.selectedLangs[0].isNotBlank()) {
                                state.selectedLangs[0]
                            } else null
                            // The target is set before start so the recognizer begins with the
                            // right language, and the flag is raised before start so the UI
                            // already shows listening.
                            translator.setTargetLang(targetLang)
                            vm.setRealtimeListening(true)
                            translator.start()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = if (state.realtimeListening) {
                        ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.error)
                    } else ButtonDefaults.filledTonalButtonColors(),
                    shape = MaterialTheme.shapes.large,
                    contentPadding = PaddingValues(vertical = 14.dp),
                ) {
                    Icon(
                        imageVector = if (state.realtimeListening) Icons.Filled.Stop else Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(if (state.realtimeListening) "停止" else "开始实时语音")
                }
            }
        }

        // Selected targets display, in its own item because the listen button fills the row
        if (state.selectedLangs.size > 1) {
            item {
                Text("多语言模式下翻译结果可在卡片中点击朗读", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
            }
        }

        // Shown until the microphone permission is granted
        if (!hasMicPermission) {
            // Stays visible until the launcher reports a grant.
            item {
                Text("需要录音权限才能使用语音识别", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Partial transcript
        state.realtimeTranscript.takeIf { it.isNotBlank() }?.let { transcript ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("实时识别：", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                        Spacer(Modifier.height(4.dp))
                        Text(transcript, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }

        // Loading indicator
        when {
            // The when has a single branch, so the card appears only while loading and nothing
            // replaces it otherwise.
            state.realtimeLoading -> item {
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("翻译中...", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // Results
        if (state.realtimeResults.isNotEmpty()) {
            // The header and its clear-all action appear only when there is at least one result.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("翻译记录", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { vm.clearRealtimeResults() }) {
                        Text("清空", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
        // Display newest-first
        items(state.realtimeResults.reversed()) { entry ->
            RealtimeEntryCard(
                entry = entry,
                state = state,
                tts = tts,
            )
        }
    }
}

/**
 * Shows one utterance as its source text, an optional note, and one row per selected language that
 * has a translation; each row can be tapped to hear it when a TTS handle exists.
 */
@Composable
private fun RealtimeEntryCard(
    entry: RealtimeEntry,
    state: UiState,
    tts: TtsManager?,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row {
                Text(
                    text = entry.source,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                // The header speaker button uses the same first-match rule as auto-speak, so it
                // reads the first selected language that has a translation.
                if (entry.translations.isNotEmpty() && tts != null) {
                    IconButton(
                        onClick = {
                            val targetLang = state.selectedLangs.firstOrNull { it in entry.translations }
                            if (targetLang != null) {
                                tts.speak(entry.translations[targetLang] ?: entry.source, targetLang)
                            }
                        },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "朗读", modifier = Modifier.size(16.dp))
                    }
                }
            }
            // The note is shown only when present, in a smaller tertiary style beneath the source
            // text.
            if (entry.note != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = entry.note,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
            if (entry.translations.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Rows follow the user's selection order, not the map's order, and translations
                // for languages no longer selected are hidden.
                state.selectedLangs.forEach { code ->
                    entry.translations[code]?.let { text ->
                        val lang = state.languages.find { it.code == code }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .padding(vertical = 3.dp)
                                .clickable {
                                    if (tts != null) tts.speak(text, code)
                                },
                        ) {
                            Text(
                                text = lang?.name ?: code.uppercase(),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.secondary,
                                modifier = Modifier.width(72.dp),
                            )
                            Text(
                                text = text,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            // The icon is only a hint that the row is tappable, so it is hidden
                            // along with speech when no TTS handle exists.
                            if (tts != null) {
                                Icon(
                                    imageVector = Icons.Filled.VolumeUp,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = MaterialTheme.colorScheme.secondary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
