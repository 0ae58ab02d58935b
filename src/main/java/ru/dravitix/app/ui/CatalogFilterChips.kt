/*
 * Builds two horizontally scrolling chip rows for the catalog header. The first picks the section
 * by writing the caller's shared states for section, playlist id, genre and subgenre. The second
 * starts playback or navigation from the view list passed in. These rows hold no state of their
 * own, so every selection changes only the MutableState values the caller owns and reads.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dravitix.app.net.Playlist
import ru.dravitix.app.net.Saved
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState

object CatalogFilterChips {
    @Composable
    fun LazyItemScope.Content(my: MutableState<String>, plId: MutableState<Int?>, unheardN: Int, genre: MutableState<String?>, sub: MutableState<String?>, hasMine: Boolean, liked: State<Set<Int>>, pls: State<List<Playlist>>, ) {
        Row(
            Modifier.horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // "All" clears only the playlist id and keeps genre and sub. Every other section chip
            // also resets both genre and sub to null.
            Chip("Всё", my.value == "all") { my.value = "all"; plId.value = null }
            Chip("Не слушал · $unheardN", my.value == "unheard") {
                my.value = "unheard"; plId.value = null; genre.value = null; sub.value = null
            }
            Chip("♥ Мне нравится · ${liked.value.size}", my.value == "likes") {
                my.value = "likes"; plId.value = null; genre.value = null; sub.value = null
            }
            if (hasMine) Chip("Мои песни", my.value == "mine") {
                my.value = "mine"; plId.value = null; genre.value = null; sub.value = null
            }
            // Each playlist gets one chip. A chip counts as selected only when the section is "pl"
            // and plId matches, so with playlist ids 3 and 7 and plId 7, only the second chip is
            // highlighted.
            pls.value.forEach { pl ->
                Chip("☰ ${pl.name} · ${pl.trackIds.size}", my.value == "pl" && plId.value == pl.id) {
                    my.value = "pl"; plId.value = pl.id; genre.value = null; sub.value = null
                }
            }
        }
    }

    @Composable
    fun LazyItemScope.Actions(
        view: List<Track>,
        auf: MutableState<String?>,
        aufName: MutableState<String>,
        genre: MutableState<String?>,
        sub: MutableState<String?>,
        authorsN: MutableState<Int?>,
        hub: State<HubState>,
        offSaved: State<Map<Int, Saved>>,
    ) {
        // Ряд действий с горизонтальной прокруткой.
        // 1 «Сканер» — прочёсывает всё, что уже видно в каталоге, в случайном порядке.
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The shuffle happens at click time, so each press plays the current view list in a
            // new random order.
            ActionChip(Icons.Filled.Radar, "Сканер", null) { Hub.playScan(view.shuffled()) }
            // ↳ Все авторы — открывает экран авторов, рядом их число.
            ActionChip(Icons.Filled.Groups, "Все авторы", authorsN.value?.toString()) { Nav.open(Screen.Authors) }
            // 2 «Наугад» — случайно перемешанные из того же каталога.
            ActionChip(Icons.Filled.Shuffle, "Наугад", null) { Hub.playQueue("Наугад", view.shuffled(), 0) }
            // 3 «Все песни: {автор}» — фильтр по автору текущего играющего трека.
            //   Показывается, только пока фильтр по автору не задан.
            val cur = hub.value.track
            // This chip needs a playing track with a non-blank handle and no author filter yet.
            // Pressing it stores the handle in auf and the display author in aufName, and clears
            // genre and sub.
            if (auf.value == null && cur != null && !cur.handle.isBlank()) {
                ActionChip(Icons.Filled.Person, "Все песни: ${cur.author}", null) {
                    auf.value = cur.handle; aufName.value = cur.author; genre.value = null; sub.value = null
                }
            }
            // 4 «Лента» — лента по текущему жанру или навигатору.
            ActionChip(Icons.Filled.ViewDay, "Лента", null) { Feed.show(genre.value ?: "Навигатор", view) }
            // 5 «Офлайн · N» — появляется, когда есть, что слушать без сети.
            if (!offSaved.value.isEmpty()) ActionChip(
                Icons.Filled.DownloadDone, "Офлайн · ${offSaved.value.size}", null
            ) { Nav.open(Screen.Offline) }
        }
    }
}
