/*
 * Draws one entry in a list of similar tracks. It shows a track row, marked when the player hub's
 * current track has the same id. If why is non-empty, a small line below lists the matched items.
 * Tapping the row plays the whole queue from index, under a title built from the seed track's
 * title.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState

@Composable
internal fun LazyItemScope.SimilarTrackItem(
    item: Track,
    seed: Track,
    queue: List<Track>,
    index: Int,
    why: List<String>,
    hub: State<HubState>,
) {
    // Reading hub.value here ties the item to hub state, so the mark follows track changes.
    val isCurrent = hub.value.track?.id == item.id

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TrackRow(item, null, isCurrent) {
            Hub.playQueue("Похожие: ${seed.title}", queue, index)
        }
        if (why.isNotEmpty()) {
            Text(
                text = "совпали: ${why.joinToString(", ")}",
                modifier = Modifier
                    .offset(y = (-6).dp)
                    .padding(start = 80.dp, bottom = 4.dp),
                color = Color(0xFFF0A8CC),
                fontSize = 11.sp,
                fontFamily = mono,
                maxLines = 1,
            )
        }
    }
}
