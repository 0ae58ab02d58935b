/*
 * Lays out the sub-genre filter as one horizontal lazy row: a caption, the reset chip, then one
 * chip per entry of subs. Every chip reads and writes the same sub state, so choosing one replaces
 * the earlier choice, and the reset chip is marked only when nothing is chosen.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Строка подразделов: метка, «Все: …» и чип на каждый подраздел.
internal class CatalogGenreRow(
    private val genre: MutableState<String>,
    private val sub: MutableState<String?>,
    private val subs: List<Pair<String, Int>>,
) {
    @Composable
    fun Content() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            item { Text("Поджанр") }
            item { CatalogGenreAllChip(sub, genre).Content() }
            // Chips follow the order of subs; a duplicate key would give two chips that are marked
            // together.
            for ((k, n) in subs) {
                item { CatalogGenreChip(k, n, sub).Content() }
            }
        }
    }
}
