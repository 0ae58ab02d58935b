/*
 * Renders the about-text pills: a filled-in pill with the character count only when the text is
 * non-blank, then an add-or-edit pill, and both open Screen.EditText("about").
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable

class SettingsAboutContent(
    private val about: String
) {
    @Composable
    operator fun invoke() {
        if (about.isNotBlank()) Pill("● заполнено · ${about.length} зн.", on = true, onClick = { Nav.open(Screen.EditText("about")) })
        Pill(if (about.isBlank()) "+ рассказать о себе" else "✎ изменить", on = false, onClick = { Nav.open(Screen.EditText("about")) })
    }
}
