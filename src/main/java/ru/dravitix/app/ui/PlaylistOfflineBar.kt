/*
 * Playlist-specific entry point that passes the track list unchanged to the shared OfflineBar
 * inside a lazy list item.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.dravitix.app.net.Track

/** Офлайн-панель для треков плейлиста. */
@Composable
fun LazyItemScope.PlaylistOfflineBar(tracks: List<Track>) {
    OfflineBar(tracks)
}
