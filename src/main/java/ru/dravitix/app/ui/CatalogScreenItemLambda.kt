/*
 * Renders one row of a lazy catalog grid, where items holds the tracks of each row and rowIdx
 * picks one. Each track becomes an equal-width TrackCard whose play click is built from the screen
 * name, the full view list, the row index and the slot. The current and playing flags come from
 * the shared hub state, so the row recomposes when that state changes.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import ru.dravitix.app.net.Track
import ru.dravitix.app.player.HubState
import ru.dravitix.app.player.Source

internal class CatalogScreenItemLambda(
    private val items: List<List<Track>>,
    private val focus: FocusManager,
    private val name: String,
    private val view: List<Track>,
    private val state: State<HubState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, rowIdx: Int) {
        // rowIdx must be a valid index into items, or this throws.
        val pair = items[rowIdx]
        // IntrinsicSize.Max with each card's fillMaxHeight makes both cards as tall as the taller
        // one.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max)
                .padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            pair.forEachIndexed { slot, t ->
                val activeTrackId = state.value.track?.id
                val source = state.value.source
                // A card is marked current only outside radio playback, so a track from radio
                // never highlights its catalog card.
                val isActive = activeTrackId == t.id && source !is Source.Radio
                val playing = state.value.playing
                TrackCard(
                    t = t,
                    playing = playing,
                    current = isActive,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onPlay = remember(focus, this@CatalogScreenItemLambda.name, view, rowIdx, slot) {
                        // Remembered on these keys, so the click handler is rebuilt only when one
                        // of them changes.
                        PlayQueueClick(focus, this@CatalogScreenItemLambda.name, view, rowIdx, slot)
                    },
                )
            }
            // A lone card in the last row keeps half the width
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
