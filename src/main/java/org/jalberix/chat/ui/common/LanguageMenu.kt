/*
 * Shows a language icon button whose dropdown offers the system default, English and Russian.
 * Picking one closes the menu, saves the tag to SettingsStore in a coroutine and applies it
 * through AppCompatDelegate's app locales. Which radio button is marked comes from the current app
 * locales, read each time the composable runs, so no separate selection state is kept.
 */
package org.jalberix.chat.ui.common

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jalberix.chat.R
import org.jalberix.chat.storage.SettingsStore

@Composable
fun LanguageMenu(settings: SettingsStore) {
    // Keeps the menu's open state across recompositions; only the button opens it and dismissal or
    // a selection closes it.
    var expanded by remember { mutableStateOf(false) }
    // The coroutine scope is tied to this composition, so the settings write is cancelled if the
    // menu leaves it.
    val scope = rememberCoroutineScope()
    // null = follow the device locale, otherwise a language tag.
    val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        .split(',').firstOrNull()?.takeIf { it.isNotBlank() }

    IconButton(onClick = { expanded = true }) {
        Icon(
            imageVector = Icons.Filled.Language,
            contentDescription = stringResource(R.string.language),
        )
    }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        // An empty locale list turns into a blank string, which becomes null, so only the system
        // item is marked.
        LanguageItem(
            stringResource(R.string.language_system),
            selected = current == null,
            onClick = { select(scope, settings, null) { expanded = false } },
        )
        LanguageItem(
            stringResource(R.string.language_english),
            selected = current?.startsWith("en") == true,
            onClick = { select(scope, settings, "en") { expanded = false } },
        )
        // Matching uses a prefix of the first tag only, so "ru-RU,en" marks Russian and not
        // English.
        LanguageItem(
            stringResource(R.string.language_russian),
            selected = current?.startsWith("ru") == true,
            onClick = { select(scope, settings, "ru") { expanded = false } },
        )
    }
}

@Composable
private fun LanguageItem(label: String, selected: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        // The radio button reuses the item's onClick, so tapping it also selects the language.
        onClick = onClick,
        leadingIcon = { RadioButton(selected = selected, onClick = onClick) },
    )
}

/** Closes the menu, persists the choice and applies it immediately. */
private fun select(
    scope: CoroutineScope,
    settings: SettingsStore,
    tag: String?,
    close: () -> Unit,
) {
    close()
    // Saving runs in the background while the locale is applied at once, so the two do not wait on
    // each other.
    scope.launch { settings.setLanguage(tag) }
    // An empty list returns the app to the device locale; otherwise the single tag, such as "en",
    // becomes the app's locale.
    AppCompatDelegate.setApplicationLocales(
        if (tag == null) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag)
    )
}
