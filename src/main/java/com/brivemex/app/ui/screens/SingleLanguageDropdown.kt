/*
 * Shows the current language on an outlined button and lists every language in a DropdownMenu.
 * Choosing one closes the menu and reports the code, which the caller feeds back as selected.
 */
package com.brivemex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.brivemex.app.data.model.Language

/** A button showing the selected language that opens a menu of all languages; picks one code. */
@Composable
fun SingleLanguageDropdown(
    label: String,
    languages: List<Language>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember, so the menu starts closed again after rotation.
    var open by remember { mutableStateOf(false) }
    val current = languages.firstOrNull { it.code == selected }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // A code missing from languages, as when the list has not loaded, shows uppercased, so
            // "en" becomes "EN".
            Text("$label：${current?.let { "${it.flag} ${it.name}" } ?: selected.uppercase()}")
            Icon(Icons.Filled.KeyboardArrowDown, null)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            languages.forEach { lang ->
                DropdownMenuItem(
                    text = { Text("${lang.flag} ${lang.name}") },
                    onClick = { open = false; onSelect(lang.code) },
                )
            }
        }
    }
}
