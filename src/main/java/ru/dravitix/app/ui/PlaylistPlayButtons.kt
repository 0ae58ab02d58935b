/*
 * Two equal-width buttons start playback through Hub with the playlist name: one plays the tracks
 * in their given order, the other plays a shuffled copy, both from index 0.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dravitix.app.net.Playlist
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

// “Слушать” / “Вперемешку” — крупные, на всю ширину.
@Composable
fun LazyItemScope.PlaylistPlayButtons(playlist: Playlist, tracks: List<Track>) {
    Row(
        Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on both buttons splits the row's width equally after the 8 dp gap.
        BigButton(Icons.Filled.PlayArrow, "Слушать", Modifier.weight(1f)) {
            Hub.playQueue(playlist.name, tracks, 0)
        }
        BigButton(Icons.Filled.Shuffle, "Вперемешку", Modifier.weight(1f)) {
            // shuffled() returns a new list, so tracks keeps its order; index 0 here is the first
            // track of the copy.
            Hub.playQueue(playlist.name, tracks.shuffled(), 0)
        }
    }
}
