/*
 * Shows a spacer and a genre chip row whose first option is a fixed all-genres label followed by
 * the present genres. Picking a chip stores it in genre and clears sub.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object CatalogGenreChips {
    @Composable
    fun LazyItemScope.Content(present: List<String>, genre: MutableState<String?>, sub: MutableState<String?>, ) {
        Spacer(Modifier.height(12.dp))
        Chips(listOf("Все жанры") + present, genre.value) {
            genre.value = it; sub.value = null
        }
    }
}
