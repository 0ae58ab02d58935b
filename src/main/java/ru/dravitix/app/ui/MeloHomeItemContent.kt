/*
 * Renders each playlist as one row in a lazy list, with a cover built from its track ids, the
 * name, a track count and a download button. Tapping the row hands the playlist to onPlaylist. The
 * button shows a toast first, then launches a coroutine in the caller's scope that loads tracks
 * for the playlist's okIds through Library.tracks and passes them to Offline.save. The click
 * returns without waiting for that work to finish.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.Playlist

internal fun LazyListScope.MeloHomeItemContent(
    playlists: List<Playlist>,
    onPlaylist: (Playlist) -> Unit,
    coroutineScope: CoroutineScope,
    context: Context,
) {
  // Each playlist gets one row in list order, so duplicates in the list show up as duplicate rows.
  items(playlists) { p ->
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onPlaylist(p) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      PlCover(p.trackIds, 52.dp)
      Spacer(Modifier.width(12.dp))
      // Weight 1f gives the text column the width left over after the cover and the button, so a
      // long name is cut off with an ellipsis instead of pushing the button out of the row.
      Column(Modifier.weight(1f)) {
        Text(
            p.name,
            color = paper,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The count comes from trackIds, while the download button uses okIds, so the two sizes
        // can differ.
        Text(
            plural(p.trackIds.size, "песня", "песни", "песен"),
            color = haze2,
            fontSize = 13.sp,
        )
      }
      // Only playlists with okIds can be fetched
      IconButton(
          onClick = {
            toast(context, "Загрузка…")
            coroutineScope.launch { Offline.save(Library.tracks(p.okIds.toList())) }
          },
          enabled = p.okIds.isNotEmpty(),
      ) {
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
      }
    }
  }
}
