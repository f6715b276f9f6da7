/*
 * Renders a scene vocabulary screen that reads everything it draws from UiState and sends every
 * user action to MainViewModel. Chips and a text field set the scene input, and a button asks the
 * view model to generate. When state holds a SceneResponse, the screen shows a header, a card per
 * term, a card per sentence and an export button. Term and sentence cards each get a speech helper
 * from rememberTts and show rows for languages beyond English and Chinese. Export turns the same
 * response into tab-separated plain text and passes it to the system share chooser.
 */
package com.brivemex.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivemex.app.data.SceneResponse
import com.brivemex.app.data.model.GlossarySentence
import com.brivemex.app.data.model.GlossaryTerm
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.UiState
import com.brivemex.app.ui.rememberTts

/**
 * Items are emitted top to bottom, so their order in this block is their order on screen. onPick
 * receives a term's English and Chinese text when its card is tapped. The default onPick ignores
 * the tap.
 */
@Composable
fun SceneScreen(
    state: UiState,
    vm: MainViewModel,
    modifier: Modifier = Modifier,
    onPick: (String, String?) -> Unit = { _, _ -> },
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("场景词汇", style = MaterialTheme.typography.titleLarge) }
        // The chip row is left out entirely when there are no scenes, so no empty horizontal strip
        // is shown.
        if (state.scenes.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip only copies its name into the scene input. Generation still waits for
                    // the button below.
                    items(state.scenes) { scene ->
                        AssistChip(onClick = { vm.setSceneInput(scene.name) }, label = { Text(scene.name) })
                    }
                }
            }
        }
        item {
            OutlinedTextField(
                value = state.sceneInput,
                onValueChange = { vm.setSceneInput(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("场景") },
                singleLine = true,
            )
        }
        item {
            Card {
                Text(text = "允许跨语言安全场景搜索：先查本地开源语料库，不足时用 AI 补充。断网时只显示本地语料库结果。",
                    modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            // The button is disabled while sceneLoading is true, so it cannot be pressed again
            // until loading ends.
            Button(onClick = { vm.generateScene() }, enabled = !state.sceneLoading, modifier = Modifier.fillMaxWidth()) {
                Text("生成场景词汇")
            }
        }
        // The error is drawn above any result, so both appear together if state holds both.
        state.sceneError?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error) }
        }
        // The property is copied to a local val so the null check smart-casts it for the items
        // below.
        val result = state.sceneResult
        if (result != null) {
            item { SceneHeader(result) }
            item { HorizontalDivider() }
            item { Text("高频词汇", style = MaterialTheme.typography.titleSmall) }
            // The tap passes term.en and term.zh to onPick. onPick's second parameter is nullable,
            // which allows callers to pass only an English word.
            items(result.terms) { term ->
                SceneTermRow(term, result.langs, onClick = { onPick(term.en, term.zh) })
            }
            if (result.sentences.isNotEmpty()) {
                item { HorizontalDivider() }
                item { Text("常用句子", style = MaterialTheme.typography.titleSmall) }
                items(result.sentences) { sentence ->
                    SceneSentenceRow(sentence, result.langs)
                }
            }
            item { SceneExportButton(result) }
        }
    }
}

@Composable
internal fun SceneHeader(response: SceneResponse) {
    Column {
        Text("${response.emoji} ${response.scene}",
            style = MaterialTheme.typography.titleMedium)
        Text(
            "来源：${sceneSourceLabel(response.source)} · ${response.count} 个词汇 · ${response.sentenceCount} 个句子",
            style = MaterialTheme.typography.bodySmall,
        )
        response.note?.let { note ->
            Text(note, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Maps known source codes to display labels. Any other value, including an empty one, is shown
 * unchanged, so a new code still appears as raw text rather than failing.
 */
internal fun sceneSourceLabel(source: String) = when (source) {
    "offline" -> "离线词库"
    "local+ai" -> "本地词库 + AI 补充"
    "ai" -> "AI 生成"
    "local" -> "本地场景词库"
    else -> source
}

/**
 * The first row shows English and Chinese with their speak buttons, and the second row shows their
 * phonetics. One further row follows for each other language in langs.
 */
@Composable
internal fun SceneTermRow(term: GlossaryTerm, langs: List<String>, onClick: () -> Unit) {
    // Without text-to-speech the row still shows; only the speak buttons do nothing.
    val tts = rememberTts()

    // The whole card is the click target. The search icon is only a visual hint and has no click
    // handler of its own.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row {
                Text(term.en, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                Icon(Icons.Filled.Search, contentDescription = "查询词典",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.secondary)
                // The safe call turns the button into a no-op when rememberTts returned null.
                IconButton(onClick = { tts?.speak(term.en, "en") }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.VolumeUp, contentDescription = "播放英文",
                        modifier = Modifier.size(16.dp))
                }
                Text(term.zh, style = MaterialTheme.typography.bodyMedium)
                IconButton(onClick = { tts?.speak(term.zh, "zh") }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.VolumeUp, contentDescription = "播放中文",
                        modifier = Modifier.size(16.dp))
                }
            }
            Row {
                // A missing phonetic becomes an empty Text, so the two-column layout keeps the
                // same shape.
                Text(term.phonetics["en"] ?: "", modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall)
                Text(term.phonetics["zh"] ?: "",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(6.dp))
            // English and Chinese are removed because the rows above already show them. For
            // example, langs ["en", "zh", "ja", "ko"] yields rows for JA and KO, in that order.
            langs.filter { it != "en" && it != "zh" }.forEach { lang ->
                Row(modifier = Modifier.padding(vertical = 1.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(lang.uppercase(), modifier = Modifier.width(36.dp),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelSmall)
                    // A language listed in langs but missing from translations shows a dash
                    // instead of being skipped.
                    Text(term.translations[lang] ?: "—", modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium)
                    Text(term.phonetics[lang] ?: "", modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall)
                    // The speak button appears only when a translation exists, so a dash is never
                    // spoken.
                    term.translations[lang]?.let {
                        IconButton(onClick = { tts?.speak(it, lang) }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.VolumeUp, contentDescription = "播放",
                                modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unlike term rows, phonetic lines here are added only when present, so a sentence without
 * phonetics takes less height.
 */
@Composable
internal fun SceneSentenceRow(sentence: GlossarySentence, langs: List<String>) {
    // Without text-to-speech the row still shows; only the speak buttons do nothing.
    val tts = rememberTts()

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Chinese first (primary)
            Row(verticalAlignment = Alignment.Top) {
                Text(sentence.zh, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge)
                IconButton(onClick = { tts?.speak(sentence.zh, "zh") },
                    modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.VolumeUp, contentDescription = "播放中文",
                        modifier = Modifier.size(16.dp))
                }
            }
            sentence.phonetics["zh"]?.let {
                Text(it, color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(4.dp))
            // English
            Row(verticalAlignment = Alignment.Top) {
                Text(sentence.en, modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium)
                IconButton(onClick = { tts?.speak(sentence.en, "en") },
                    modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.VolumeUp, contentDescription = "播放英文",
                        modifier = Modifier.size(16.dp))
                }
            }
            sentence.phonetics["en"]?.let {
                Text(it, color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(6.dp))
            // Other languages
            langs.filter { it != "en" && it != "zh" }.forEach { lang ->
                val t = sentence.translations[lang]
                Row(
                    modifier = Modifier.padding(vertical = 1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(lang.uppercase(), modifier = Modifier.width(36.dp),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelSmall)
                    Text(t ?: "—", modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium)
                    Text(sentence.phonetics[lang] ?: "", modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall)
                    // Because t is a local val, the check smart-casts it to non-null inside the
                    // onClick lambda.
                    if (t != null) {
                        IconButton(onClick = { tts?.speak(t, lang) }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.VolumeUp, contentDescription = "播放",
                                modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun SceneExportButton(response: SceneResponse) {
    // The composition's context is read here because the onClick lambda below runs outside
    // composition and needs a context to start the chooser.
    val context = LocalContext.current
    Button(
        onClick = {
            val text = buildSceneExport(response)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            context.startActivity(Intent.createChooser(intent, "导出场景词汇表"))
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("📤 导出场景词汇") }
}

/**
 * Builds the exported text in four parts: a scene line, a source line, a tab-separated term table
 * and optional sentence blocks. For langs ["en", "zh", "ja"], the header becomes 英文, 中文 and JA
 * joined by tabs. A term without a Japanese translation gets a hyphen in that column.
 */
private fun buildSceneExport(resp: SceneResponse): String {
    // English and Chinese are dropped here because they are always the first two columns, so
    // listing them again would duplicate columns.
    val langs = resp.langs.filter { it != "en" && it != "zh" }
    val header = listOf("英文", "中文") + langs.map { it.uppercase() }
    val sb = StringBuilder()
    sb.appendLine("场景：${resp.emoji} ${resp.scene}")
    sb.appendLine("来源：${sceneSourceLabel(resp.source)}")
    // Blank lines separate the sections when the text is pasted elsewhere.
    sb.appendLine("")
    sb.appendLine("【高频词汇】")
    sb.appendLine(header.joinToString("\t"))
    for (t in resp.terms) {
        // Each row has exactly as many cells as the header, because missing translations become a
        // hyphen instead of being omitted.
        val row = listOf(t.en, t.zh) + langs.map { t.translations[it] ?: "-" }
        sb.appendLine(row.joinToString("\t"))
    }
    if (resp.sentences.isNotEmpty()) {
        sb.appendLine("")
        sb.appendLine("【常用句子】")
        // Each sentence is printed as Chinese with English in parentheses. An indented line is
        // added for each other language that has a translation; unlike the term table, languages
        // without one are skipped.
        for (s in resp.sentences) {
            sb.appendLine("${s.zh} (${s.en})")
            for (lang in langs) {
                s.translations[lang]?.let { sb.appendLine("  ${lang.uppercase()}: $it") }
            }
        }
    }
    // The result ends with a line break, because appendLine is used for every line.
    return sb.toString()
}
