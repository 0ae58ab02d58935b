/*
 * Draws one note as a 12 sp text row of a lazy list, padded 16 dp on start, top and end.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Элемент списка TopList с текстом заметки.
 */
@Composable
internal fun LazyItemScope.NoteItem(note: String) {
    // Bottom padding is zero, so the note adds no space below itself.
    Text(
        text = note,
        modifier = Modifier
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp),
        color = haze2,
        fontSize = 12.sp
    )
}
