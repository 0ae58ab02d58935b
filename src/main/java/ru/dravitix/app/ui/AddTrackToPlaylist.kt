/*
 * Adds a track to an existing playlist by passing both ids to Library.addTo.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Playlist
import ru.dravitix.app.net.Track

suspend fun addTrackToPlaylist(playlist: Playlist, track: Track) {
    Library.addTo(playlist.id, track.id)
}
