/*
 * Suspending wrapper that asks Library to reload playlists, so it must run in a coroutine.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Library

suspend fun loadPlaylistsAction() {
    Library.loadPlaylists()
}
