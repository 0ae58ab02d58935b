/*
 * Draws the catalog's play row: three pills of equal width that hand the same track list to Hub.
 * The first plays the list in its stored order, the second plays a shuffled copy, and the third
 * passes the list to Hub's scan playback. Both queue actions start at position 0 and carry the
 * queue string given to the class.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

internal class CatalogPlayRow(
    private val queue: String,
    private val tracks: List<Track>
) {
    /**
     * The scope argument is unused; weight comes from the Row's own scope and splits the width
     * left after the two 8 dp gaps evenly.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = Row(
        Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        PillButton(Icons.Default.PlayArrow, "Слушать", Modifier.weight(1f)) { Hub.playQueue(queue, tracks, 0) }
        // shuffled() returns a new list, so the held order is untouched and position 0 is a random
        // track.
        PillButton(Icons.Default.Shuffle, "Вперемешку", Modifier.weight(1f)) { Hub.playQueue(queue, tracks.shuffled(), 0) }
        // Scan playback gets only the list, with no queue string or start index.
        PillButton(Icons.Default.Radar, "Сканер", Modifier.weight(1f)) { Hub.playScan(tracks) }
    }
}

// Pill of the play row: icon and label, centred in the width it is given.
@Composable
private fun PillButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) = Row(
    modifier.clip(RoundedCornerShape(50)).background(ink2).clickable(onClick = onClick).padding(vertical = 9.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(icon, null, tint = accent, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(5.dp))
    // A single line keeps a long label from wrapping and making its pill taller than the others.
    Text(label, color = paper, fontSize = 13.sp, maxLines = 1)
}
