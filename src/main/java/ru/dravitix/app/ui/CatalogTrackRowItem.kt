/*
 * Draws one catalog track row per lazy index and starts queue playback from that row when it is
 * tapped.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState
import ru.dravitix.app.player.Source

internal class CatalogTrackRowItem(
    private val items: List<Track>,
    private val queue: String,
    private val tracks: List<Track>,
    private val playerState: State<HubState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // A row is marked current only when the player's track id matches and its source is not
        // radio. Tapping starts tracks at this index, so items and tracks must share order.
        TrackRow(
            track,
            null,
            playerState.value.track?.id == track.id && playerState.value.source !is Source.Radio
        ) { Hub.playQueue(queue, tracks, index) }
    }
}
