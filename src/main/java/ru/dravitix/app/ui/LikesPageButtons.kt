/*
 * Renders a padded row of two equal-width buttons that pass the given track list to Hub.playQueue
 * under the title "Мне нравится", either in its given order or shuffled.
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

import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

// Слушать с начала и вперемешку.
@Composable
internal fun LazyItemScope.LikesPageButtons(list: List<Track>) = Row(
    Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
) {
    BigButton(Icons.Filled.PlayArrow, "Слушать", Modifier.weight(1f)) {
        // Index 0 starts playback at the first track of the list as passed.
        Hub.playQueue("Мне нравится", list, 0)
    }
    BigButton(Icons.Filled.Shuffle, "Вперемешку", Modifier.weight(1f)) {
        // shuffled() builds a new randomly ordered copy, so the caller's list keeps its order and
        // index 0 is a random track.
        Hub.playQueue("Мне нравится", list.shuffled(), 0)
    }
}
