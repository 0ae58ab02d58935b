package ru.dravitix.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Top-level genre chips; choosing another genre clears the selected subgenre.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.GenreChipsContent(gs: Pair<List<String>, Map<String, List<String>>>, genre: MutableState<String>, subgenre: MutableState<String?>) {
    // Only the genre list is read here; the subgenre map is not used.
    val iterator = gs.first.iterator()
    while (iterator.hasNext()) {
        var g = iterator.next()
        Chip(
            text = g,
            active = (g == genre.value),
            onClick = {
                if (genre.value != g) {
                    genre.value = g
                    // Subgenres belong to the previous genre; tapping the already-active chip
                    // changes nothing and keeps the subgenre.
                    subgenre.value = null
                }
            }
        )
    }
}
