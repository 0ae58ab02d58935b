/*
 * Shows tracks similar to one song. loadSongSimilar fills a list of (track, what matched) pairs. A
 * header item gets the whole list, and each row gets its track, the full track list as its queue,
 * and its own index.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

/** Похожие на песню: подборка с сервера, у каждой — что совпало. */
@Composable
fun SimilarScreen(id: Int, title: String) {
    val hub = Hub.state.collectAsStateWithLifecycle()
    val similar = remember { mutableStateOf<List<Pair<Track, List<String>>>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // loaded becomes true once loadSongSimilar returns, which removes the Loading row.
    LaunchedEffect(id) { loadSongSimilar(id, similar); loaded = true }
    val head = "Похожие: $title"
    // Tracks in display order; each row receives this list together with its own index.
    val queue = similar.value.map { it.first }
    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Похожие")
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
            item { SimilarItemContent(head, similar.value)(this) }
            if (!loaded) item { Loading() }
            // Rows are keyed by track id, which must be unique within the list.
            itemsIndexed(similar.value, key = { _, p -> p.first.id }) { i, (t, why) ->
                with(SimilarItem(t, head, queue, i, why, hub)) { invoke() }
            }
        }
    }
}
