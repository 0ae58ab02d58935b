/*
 * Creates a named playlist, then adds the track to it using the id that createPlaylist returns.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

suspend fun createPlaylistAndAddTrack(name: String, track: Track) {
    val id = Library.createPlaylist(name)
    Library.addTo(id, track.id)
}
