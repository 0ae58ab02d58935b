/*
 * Lyrics row with a fixed subtitle that opens the EditLyrics screen for the track id.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.EditLyricsItem(id: Int) {
    // Keyed on id, so a different track id rebuilds the handler.
    val onClick = remember(id) { { Nav.open(Screen.EditLyrics(id)); Unit } }
    Setting(Icons.Filled.Lyrics, "Текст песни", "править", onClick = onClick)
}
