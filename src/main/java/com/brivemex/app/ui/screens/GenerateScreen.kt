/*
 * Renders the glossary flow as one LazyColumn. Industry chips and a text field both write
 * industryInput, a dropdown sets the single target language, and the button asks the view model to
 * generate. When state.glossary holds a response, a header, one row per term and one per sentence
 * follow, drawn by content builders that get the lazy item scope and an index. A suggestion card
 * always closes the list, and term taps go out through onQueryTerm with the whole response, so the
 * caller knows the industry.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivemex.app.data.model.GlossaryResponse
import com.brivemex.app.data.model.GlossaryTerm
import com.brivemex.app.ui.MainViewModel
import com.brivemex.app.ui.UiState

/** Industry glossary: pick or type an industry, generate its terms and sentences, suggest new ones. */
@Composable
fun GenerateScreen(
    state: UiState,
    vm: MainViewModel,
    modifier: Modifier = Modifier,
    onQueryTerm: (GlossaryTerm, GlossaryResponse) -> Unit = { _, _ -> },
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("行业词汇", style = MaterialTheme.typography.titleLarge) }
        // The chip row is left out entirely until industries have loaded.
        if (state.industries.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip only fills the field; generation still waits for the button.
                    items(state.industries) { industry ->
                        AssistChip(onClick = { vm.setIndustryInput(industry.name) }, label = { Text(industry.name) })
                    }
                }
            }
        }
        item {
            OutlinedTextField(
                value = state.industryInput,
                onValueChange = { vm.setIndustryInput(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("行业") },
                singleLine = true,
            )
        }
        item {
            SingleLanguageDropdown(
                label = "目标语言",
                languages = state.languages,
                selected = state.selectedLangs.firstOrNull() ?: "en",
                onSelect = vm::setSelectedLang,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            Button(onClick = { vm.generateGlossary() }, enabled = !state.glossaryLoading, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.glossaryLoading) "生成中…" else "生成行业词汇")
            }
        }
        // Error and result are read separately, so both show when both are set.
        state.glossaryError?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error) }
        }
        val resp = state.glossary
        if (resp != null) {
            item {
                Column {
                    Text(resp.industry, style = MaterialTheme.typography.titleMedium)
                    // The counts come from the response fields, not from the list sizes.
                    Text(
                        "来源：${sceneSourceLabel(resp.source)} · ${resp.count} 个词汇 · ${resp.sentenceCount} 个句子",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    resp.note?.let { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall) }
                }
            }
            item { HorizontalDivider() }
            // The builder is made once per list pass and called per index, so each row is found by
            // its position in resp.terms.
            val termContent = TermItemContent(resp.terms, resp, onQueryTerm)
            items(resp.terms.size) { index -> termContent(this, index) }
            // The sentence heading and rows appear only when the response has sentences.
            if (resp.sentences.isNotEmpty()) {
                item { Text("常用句子", style = MaterialTheme.typography.titleSmall) }
                val sentenceContent = SentenceItemContent(resp.sentences, resp)
                items(resp.sentences.size) { index -> sentenceContent(this, index) }
            }
        }
        item { SuggestionForm(state, vm) }
    }
}

/** Asks for an industry that the dictionary lacks to be added (POST api/suggestions). */
@Composable
private fun SuggestionForm(state: UiState, vm: MainViewModel) {
    // The fields are remembered before the done check, so they survive the thank-you view and
    // still hold their last text after a reset.
    var industry by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var details by rememberSaveable { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("没有你的行业？告诉我们", style = MaterialTheme.typography.titleSmall)
            if (state.suggestionDone) {
                Text("已收到你的建议，谢谢！", color = MaterialTheme.colorScheme.primary)
                TextButton(onClick = { vm.resetSuggestionState() }) { Text("再提一个") }
                // Leaves the Column early, so only the thanks and the reset button show while
                // suggestionDone is set.
                return@Column
            }
            OutlinedTextField(industry, { industry = it }, Modifier.fillMaxWidth(), label = { Text("行业名称") }, singleLine = true)
            OutlinedTextField(contact, { contact = it }, Modifier.fillMaxWidth(), label = { Text("联系方式（可选）") }, singleLine = true)
            OutlinedTextField(details, { details = it }, Modifier.fillMaxWidth(), label = { Text("补充说明（可选）") })
            state.suggestionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Contact and details may be blank, and any check on the industry name is left to
            // sendSuggestion.
            Button(
                onClick = { vm.sendSuggestion(industry, contact, details) },
                enabled = !state.suggestionSending,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.suggestionSending) "提交中…" else "提交建议") }
        }
    }
}
