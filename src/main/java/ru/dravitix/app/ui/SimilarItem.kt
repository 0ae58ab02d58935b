/*
 * Draws one lazy-list item for a similar track: a TrackRow marked when hub's current track has the
 * same id, plus an optional caption listing why.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState

class SimilarItem(
    private val track: Track,
    private val head: String,
    private val queue: List<Track>,
    private val index: Int,
    private val why: List<String>,
    private val hub: State<HubState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
      Column {
        // A click hands head, queue and index to Hub.playQueue.
        TrackRow(track, null, hub.value.track?.id == track.id) { Hub.playQueue(head, queue, index) }
        // Shown only when why has entries, joined with commas; maxLines = 1 keeps it on one line,
        // lifted 6dp and indented 80dp.
        if (why.isNotEmpty()) Text("совпали: ${why.joinToString(", ")}",
          modifier = Modifier.offset(y = (-6).dp).padding(start = 80.dp, bottom = 4.dp),
          color = Color(0xFFF0A8CC), fontSize = 11.sp, fontFamily = mono, maxLines = 1)
      }
    }
}
