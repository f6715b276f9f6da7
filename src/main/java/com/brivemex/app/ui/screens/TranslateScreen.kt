/*
 * Renders the translate tab from UiState alone and sends every user action back to MainViewModel,
 * so the only state these composables keep themselves is whether the slang language menu is open.
 * TranslateScreen stacks, from top to bottom, the daily slang card, the target language dropdown,
 * the history chips, the search field, the translate button, the error text and the result card.
 * DailySlangCard picks a loading, error, content or fallback branch from slangBusy, slangError and
 * dailySlang, and it hosts SlangLanguageSelector, which writes the chosen code back through
 * setSlangLang. TranslateResultCard turns a TranslateResponse into separate cards, each shown only
 * when its fields carry text. Speech goes through a TtsManager from rememberTts, which may be
 * null.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivemex.app.data.model.TranslateResponse
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.TtsManager
import com.brivemex.app.ui.UiState
import com.brivemex.app.ui.rememberTts

// 每日俚语可选的语言
private val SLANG_LANG_CODES = listOf("en", "ja", "ko", "fr", "es", "it", "id", "yue")

// 翻译页：每日俚语卡、目标语言选择、查询历史与翻译结果。其他选中语言的翻译作为可选补充列在结果下方。
@OptIn(ExperimentalLayoutApi::class)
@Suppress("FunctionName")
@Composable
fun TranslateScreen(state: UiState, vm: MainViewModel, modifier: Modifier = Modifier) {
    // This TtsManager goes only to DailySlangCard; TranslateResultCard gets its own from a second
    // rememberTts call.
    val tts = rememberTts()
    // Padding comes after verticalScroll, so the 16dp inset sits inside the scrolling area and
    // scrolls with the content.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The slang card does not read any translate state, so it shows the same way whether or
        // not a translation has been run.
        DailySlangCard(state, vm, tts)
        // 目标语言单选下拉：当前选择取 selectedLangs 的第一项，缺省为 en
        SingleLanguageDropdown(
            label = "选择目标语言",
            languages = state.languages,
            selected = state.selectedLangs.firstOrNull() ?: "en",
            onSelect = vm::setSelectedLang,
            modifier = Modifier.fillMaxWidth(),
        )
        // 查询历史
        if (state.translateHistory.isNotEmpty()) {
            // The weighted Spacer takes up the free width, which pushes the delete button to the
            // right edge of the header.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("查询历史", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.weight(1f))
                // One tap clears the whole history through the view model; there is no per-entry
                // delete.
                IconButton(onClick = vm::clearTranslateHistory, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.Delete, null)
                }
            }
            // FlowRow wraps chips onto new lines when they no longer fit across the width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips are never drawn as selected. Tapping one first sets the term and then
                // calls translate, the same two steps as typing in the field and pressing the
                // button.
                state.translateHistory.forEach { h ->
                    FilterChip(
                        selected = false,
                        onClick = { vm.setTranslateTerm(h.term); vm.translate() },
                        label = { Text(h.term) },
                    )
                }
            }
        }
        // The field is controlled: its text always comes from state.translateTerm, so a keystroke
        // shows only once setTranslateTerm has updated the state.
        OutlinedTextField(
            value = state.translateTerm, onValueChange = vm::setTranslateTerm,
            modifier = Modifier.fillMaxWidth(), label = { Text("搜索英文") }, placeholder = { Text("输入英文词汇翻译") },
            singleLine = true,
        )
        // All three conditions must hold. A term of only spaces, a null api, or a request already
        // in progress each disables the button, so no second request can be started while one is
        // loading.
        Button(onClick = vm::translate, modifier = Modifier.fillMaxWidth(),
            enabled = !state.translateLoading && state.api != null && state.translateTerm.isNotBlank()) {
            // While loading, the spinner uses onPrimary so it stays visible on the button's
            // primary background.
            if (state.translateLoading) {
                CircularProgressIndicator(Modifier.width(18.dp).height(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("翻译中…")
            } else Text("翻译")
        }
        // The error and the result are checked separately, so both appear if the state holds both.
        state.translateError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The result card is composed only while translateResult is non-null.
        state.translateResult?.let { TranslateResultCard(it, state) }
    }
}

/** 翻译结果：顶部大字词语+音标+词性；释义与例句；其他选中语言的翻译（可选）；末尾用法提示（可选）。 */
@Suppress("FunctionName")
@Composable
private fun TranslateResultCard(r: TranslateResponse, state: UiState) {
    // When rememberTts() yields null the card still shows; only the speak buttons do nothing.
    val tts = rememberTts()
    // The Column spaces the cards 10dp apart; cards skipped below leave no gap.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // 主卡：英语结果
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(r.term, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                    // The speech language comes from isChineseLike. "hello" has no character in
                    // 0x4E00..0x9FFF and goes out as "en"; "你好", or any mixed string with at least
                    // one such character, goes out as "zh". With a null tts the tap does nothing.
                    IconButton(onClick = { tts?.speak(r.term, if (r.term.isChineseLike()) "zh" else "en") }) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "发音")
                    }
                }
                // 英文音标
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The term's own phonetic wins. Only when it is blank does the "en" entry of
                    // phonetics stand in, and when both are missing the row stays empty.
                    if (r.phonetic.isNotBlank()) {
                        Text(r.phonetic, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodyLarge)
                    } else r.phonetics["en"]?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodyLarge) }
                }
                // The part-of-speech line is skipped when blank, so the card then ends at the
                // phonetic row.
                if (r.pos.isNotBlank()) {
                    Text(r.pos, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        // 英文释义
        if (r.definitions.isNotEmpty()) {
            // The definitions card is left out entirely when the list is empty.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                    Text("释义", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    // Each of the four fields of a definition shows only when non-blank, so an
                    // entry with all fields blank leaves just its 6dp top and bottom padding.
                    r.definitions.forEach { d ->
                        Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.Top) {
                            if (d.pos.isNotBlank())
                                Text(d.pos, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
                            if (d.meaning.isNotBlank())
                                Text(d.meaning, style = MaterialTheme.typography.bodyLarge)
                            // The example and its Chinese line are both indented 8dp to set them
                            // apart from the meaning.
                            if (d.example.isNotBlank()) {
                                Spacer(Modifier.height(2.dp))
                                Text(d.example, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(start = 8.dp))
                            }
                            if (d.exampleZh.isNotBlank()) {
                                Text(d.exampleZh, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                }
            }
        }
        // 除英语、中文外其他选中语言的翻译
        val otherLangs = r.langs.filter { it != "en" && it != "zh" }
        // Both checks are needed. With langs [en, ja, ko] and translations holding only ja, the
        // card shows one row; with no translation for ja or ko, the card and its header are not
        // shown at all.
        if (otherLangs.isNotEmpty() && r.translations.keys.any { it in otherLangs }) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                    Text("多语言翻译", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    // Rows follow the order of r.langs, not the order of the translations map.
                    otherLangs.forEach { code ->
                        val name = state.languages.firstOrNull { it.code == code }?.name ?: code.uppercase()
                        // return@forEach works like continue, skipping a language that has no
                        // translation.
                        val text = r.translations[code] ?: return@forEach
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The fixed 90dp name column lines the translations up under each
                            // other.
                            Text(name, Modifier.width(90.dp), color = MaterialTheme.colorScheme.secondary,
                                style = MaterialTheme.typography.bodyMedium)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                Text(text, style = MaterialTheme.typography.bodyLarge)
                                // A phonetic line appears under a translation only when phonetics
                                // has an entry for that code.
                                r.phonetics[code]?.let { ph ->
                                    Text(ph, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            // Each row speaks its own translated text with its own language code.
                            IconButton(onClick = { tts?.speak(text, code) }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Filled.VolumeUp, contentDescription = "发音")
                            }
                        }
                    }
                }
            }
        }
        // 备注
        r.note?.takeIf { it.isNotBlank() }?.let {
            // The note card shows only when note is non-null and not blank.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                    Text("用法提示", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

// 判断字符串是否含 CJK 统一表意文字（用于 TTS 选语言是 zh 还是 en）
private fun String.isChineseLike(): Boolean = this.count { it.code in 0x4E00..0x9FFF } > 0

// 翻译页每日俚语卡：展示一条俚语及其释义、出处与文化背景，可朗读、切换语言与刷新。
@Suppress("FunctionName")
@Composable
private fun DailySlangCard(state: UiState, vm: MainViewModel, tts: TtsManager?) {
    // Unlike the result card, this card is always composed, and its content branch is chosen
    // below.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            // 标题行：标题与说明 + 俚语语言选择 + 刷新
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("每日俚语", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
                    Text("每天一条地道俚语，了解当地习俗与文化", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                }
                // The selector changes which language's slang is asked for; the refresh button
                // next to it reloads.
                SlangLanguageSelector(state, vm)
                // The button is disabled while slangBusy is true, so no new load can be started
                // from here while one is running.
                IconButton(onClick = vm::loadDailySlang, modifier = Modifier.size(32.dp), enabled = !state.slangBusy) {
                    Icon(Icons.Filled.Refresh, contentDescription = "刷新俚语")
                }
            }
            Spacer(Modifier.height(8.dp))
            val ds = state.dailySlang
            // s is null when either dailySlang or its slang is missing, and both cases lead to the
            // same branches below.
            val s = ds?.slang
            // The branches are checked in order. A busy state or an error replaces the content
            // only when there is no phrase yet. Once a phrase exists it stays on screen even while
            // a refresh is busy or an error is set, and the last branch covers the case of no
            // phrase with neither busy nor error.
            when {
                // 尚无词条且正在加载时显示加载提示
                state.slangBusy && s == null -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("俚语加载中…", color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                state.slangError != null && s == null -> {
                    Text(text = state.slangError, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium)
                }
                s != null -> {
                    Text(s.phrase, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name is looked up in the language list and falls back to the
                        // uppercase code, so a "yue" missing from the list shows as "[YUE]".
                        val langName = state.languages.firstOrNull { it.code == s.lang }?.name
                            ?: s.lang.uppercase()
                        Text("[$langName]", color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium)
                        if (s.phonetic.isNotBlank()) {
                            Spacer(Modifier.width(8.dp))
                            Text(s.phonetic, color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.weight(1f))
                        // Here the speak button is hidden when tts is null, whereas the result
                        // card keeps its buttons and only makes them do nothing.
                        if (tts != null) {
                            IconButton(onClick = { tts.speak(s.phrase, s.lang) }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Filled.VolumeUp, contentDescription = "朗读")
                            }
                        }
                    }
                    // ds needs no null check here: s was read as ds?.slang, so a non-null s means
                    // ds is non-null too.
                    if (ds.date.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text("更新于 ${ds.date}", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(Modifier.height(6.dp))
                    // The expanded flag is read from and written to the view model, not kept in a
                    // local remember.
                    Text(
                        text = if (state.slangExpanded) "收起释义 ▲" else "查看释义 ▼",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable { vm.setSlangExpanded(!state.slangExpanded) },
                    )
                    if (state.slangExpanded) {
                        Spacer(Modifier.height(10.dp))
                        Text("释义", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                        Text(s.meaning, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        // This inner card is drawn whenever the section is expanded, so if all
                        // three of usage, Chinese usage and example are blank it is an empty card
                        // with 12dp padding.
                        Card(Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                            Column(Modifier.padding(12.dp)) {
                                if (s.usageEn.isNotBlank()) {
                                    Text("用法", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                                    Text(s.usageEn, style = MaterialTheme.typography.bodySmall)
                                    Spacer(Modifier.height(8.dp))
                                }
                                if (s.usageZh.isNotBlank()) {
                                    Text("用法（中文）", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                                    Text(s.usageZh, style = MaterialTheme.typography.bodySmall)
                                    Spacer(Modifier.height(8.dp))
                                }
                                // The Chinese example is nested under the English one and never
                                // shows without it.
                                if (s.example.isNotBlank()) {
                                    Text("例句", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                                    Text(s.example, style = MaterialTheme.typography.bodySmall)
                                    if (s.exampleZh.isNotBlank()) {
                                        Text(s.exampleZh, style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.secondary)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Origin and culture show only for a Pro entry with a non-blank origin;
                        // isNullOrBlank lets s.origin be used as non-null on the next line. A Pro
                        // entry that lacks an origin also falls to the placeholder card.
                        if (ds.isPro && !s.origin.isNullOrBlank()) {
                            Text("出处", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                            Text(s.origin, style = MaterialTheme.typography.bodyMedium)
                            // Culture sits inside the origin branch, so it never shows without an
                            // origin, even if culture has text.
                            s.culture?.takeIf { it.isNotBlank() }?.let { c ->
                                Spacer(Modifier.height(8.dp))
                                Text("文化背景", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                                Text(c, style = MaterialTheme.typography.bodyMedium)
                            }
                        } else {
                            // 非 Pro 或缺少出处时的占位卡片
                            Card(Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                                // The placeholder always shows both headings with fixed text,
                                // whatever values origin and culture hold.
                                Column(Modifier.padding(12.dp)) {
                                    Text("出处", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                                    Text("（暂无出处信息；该词条未收录后端数据库。）", style = MaterialTheme.typography.bodySmall)
                                    Spacer(Modifier.height(8.dp))
                                    Text("文化背景", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
                                    Text("（该词条暂无文化背景缓存；点右上角刷新重新获取。）", style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.secondary)
                                }
                            }
                        }
                    }
                }
                else -> Text("俚语暂时无法获取", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// 每日俚语语言下拉："每日推荐" + 固定的俚语语言列表
@Suppress("FunctionName")
@Composable
private fun SlangLanguageSelector(state: UiState, vm: MainViewModel) {
    // 取语言显示名：从语言清单按 code 查，未命中回退大写 code
    fun langName(code: String): String =
        state.languages.firstOrNull { it.code == code }?.name ?: code.uppercase()

    // The open/closed flag of the menu is the only state these composables keep themselves; it is
    // remembered per composition and not stored in the view model.
    var showLang by remember { mutableStateOf(false) }
    Box {
        // The label shows "每日推荐" for any blank slangLang, otherwise the resolved name of the
        // current code.
        TextButton(onClick = { showLang = true }, contentPadding = PaddingValues(horizontal = 8.dp)) {
            Icon(Icons.Filled.Language, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text(
                if (state.slangLang.isBlank()) "每日推荐" else langName(state.slangLang),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(2.dp))
            Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp))
        }
        // Dismissing the menu only closes it, with no call to the view model.
        DropdownMenu(expanded = showLang, onDismissRequest = { showLang = false }) {
            // This item sends an empty code, which the blank check on the button label above turns
            // back into "每日推荐".
            DropdownMenuItem(
                text = { Text("每日推荐") },
                onClick = { showLang = false; vm.setSlangLang("") },
            )
            // Items come from the fixed eight codes in SLANG_LANG_CODES, not from state.languages.
            // A code missing from that list still gets an item, labeled with its uppercased code.
            SLANG_LANG_CODES.forEach { code ->
                DropdownMenuItem(
                    text = { Text(langName(code)) },
                    onClick = { showLang = false; vm.setSlangLang(code) },
                )
            }
        }
    }
}
