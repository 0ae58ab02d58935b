/*
 * Renders the track editor's genre row from genre and subgenre, and opens the genre dialog through
 * shared state.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.MyTrack

// Строка «Жанр и поджанр» — единая ячейка, значение склеено через «·».
// Тап → диалог жанра.
@Composable internal fun LazyItemScope.MyTrackGenreItem(track: MyTrack, dialog: MutableState<String?>) {
    // Blank parts are filtered before joining, so "Rock" with an empty subgenre shows "Rock", and
    // both blank show "не задан".
    val value = listOf(track.t.genre, track.t.subgenre)
        .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "не задан" }
    Setting(Icons.Filled.Category, "Жанр и поджанр", value) { dialog.value = "genre" }
}
