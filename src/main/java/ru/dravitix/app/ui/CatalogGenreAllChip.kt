/*
 * Renders the sub-genre row's reset chip, labelled with the current genre; it is marked while sub
 * is null, and clicking it sets sub back to null.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// «Все» чип подраздела — возвращает к общему жанру.
internal class CatalogGenreAllChip(
    private val sub: MutableState<String?>,
    private val genre: MutableState<String>,
) {
    @Composable
    fun Content() {
        Chip("Все: " + genre.value, sub.value == null, { sub.value = null })
    }
}
