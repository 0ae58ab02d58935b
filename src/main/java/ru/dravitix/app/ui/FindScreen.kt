/*
 * Loads the whole catalog once and filters it on the device by the most specific criterion given:
 * tempo first, then style tag, then subgenre within its genre, else genre. The title uses the same
 * priority. Tempo results are reordered by BpmFactorOrder, and the requested bpm is handed to the
 * cards through LocalTempoRef.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.bpmNear
import ru.dravitix.app.player.Hub

/**
 * «Найти»: песни каталога одного жанра, поджанра, тега стиля или темпа. Темп совпадает и вдвое
 * медленнее или быстрее; такие карточки подписаны множителем (LocalTempoRef).
 */
@Composable
fun FindScreen(genre: String?, sub: String?, tag: String?, bpm: Int?) {
    val hub by Hub.state.collectAsStateWithLifecycle()
    var all by remember { mutableStateOf<List<Track>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Runs once per entry into composition. On failure all stays null and err holds the message
    // for Loading.
    LaunchedEffect(Unit) { runCatching { Library.catalog() }.onSuccess { all = it }.onFailure { err = it.message } }
    // For example, bpm 120 gives "120 BPM" whatever the other filters are.
    val title = bpm?.let { "$it BPM" } ?: tag ?: sub ?: genre.orEmpty()
    // Recomputed when the catalog arrives or a filter changes. Until then the list is empty.
    val list = remember(all, genre, sub, tag, bpm) {
        all.orEmpty().filter { t ->
            when {
                bpm != null -> bpmNear(t.bpm, bpm)
                tag != null -> t.styleTags.any { it.equals(tag, ignoreCase = true) }
                // A subgenre matches only inside the given genre.
                sub != null -> t.genre == genre && t.subgenre == sub
                else -> t.genre == genre
            }
        }.let { if (bpm != null) it.sortedWith(BpmFactorOrder(bpm)) else it }
    }
    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Найти")
        CompositionLocalProvider(LocalTempoRef provides bpm) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
                item { FindScreenHeader(title, bpm, tag, sub, genre)(list) }
                if (all == null) item { Loading(err) }
                // Plays the filtered list from the tapped card, with the title as the queue name.
                trackCards(list, hub) { i -> Hub.playQueue(title, list, i) }
            }
        }
    }
}
