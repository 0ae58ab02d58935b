package ru.dravitix.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dravitix.app.net.Playlist

object CatalogFilterChips {
    @Composable
    fun LazyItemScope.Content(my: MutableState<String>, plId: MutableState<Int?>, unheardN: Int, genre: MutableState<String?>, sub: MutableState<String?>, hasMine: Boolean, liked: State<Set<Int>>, pls: State<List<Playlist>>, ) {
        Row(
            Modifier.horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // "Всё" keeps the chosen genre and subgenre; every other chip clears both.
            Chip("Всё", my.value == "all") { my.value = "all"; plId.value = null }
            Chip("Не слушал · $unheardN", my.value == "unheard") {
                my.value = "unheard"; plId.value = null; genre.value = null; sub.value = null
            }
            Chip("♥ Мне нравится · ${liked.value.size}", my.value == "likes") {
                my.value = "likes"; plId.value = null; genre.value = null; sub.value = null
            }
            // The "mine" chip shows only when hasMine is true.
            if (hasMine) Chip("Мои песни", my.value == "mine") {
                my.value = "mine"; plId.value = null; genre.value = null; sub.value = null
            }
            pls.value.forEach { pl ->
                Chip("☰ ${pl.name} · ${pl.trackIds.size}", my.value == "pl" && plId.value == pl.id) {
                    my.value = "pl"; plId.value = pl.id; genre.value = null; sub.value = null
                }
            }
        }
    }
}
