/*
 * Suspending wrapper that renames a playlist in Library, identified by its id.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Playlist

suspend fun renamePlaylistAction(playlist: Playlist, name: String) {
    Library.renamePlaylist(playlist.id, name)
}
