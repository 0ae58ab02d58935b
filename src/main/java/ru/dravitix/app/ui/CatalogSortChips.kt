/*
 * Draws a list header row: two chips set a shared sort key to "new" or "top", and the shown
 * tracks' count sits at the right once the catalog has loaded. The caller owns all state; writing
 * sort.value recomposes its readers.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dravitix.app.net.Track

private class CatalogSortChips(
    private val sort: MutableState<String>,
    private val view: List<Track>,
    private val all: MutableState<List<Track>?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                    Row(
                        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A chip is selected when sort.value equals its key, so only one is
                        // highlighted for "new" or "top" and neither for any other value.
                        Chip("Новое", sort.value == "new") { sort.value = "new" }
                        Chip("По голосам", sort.value == "top") { sort.value = "top" }
                        // Weighted spacer fills leftover width, pushing the count to the row's
                        // end.
                        Spacer(Modifier.weight(1f))
                        // Только когда каталог уже подтянут — «N песен».
                        if (all.value != null) Text(
                            plural(view.size, "песня", "песни", "песен"),
                            color = haze2, fontSize = 13.sp
                        )
                    }
    }
}
