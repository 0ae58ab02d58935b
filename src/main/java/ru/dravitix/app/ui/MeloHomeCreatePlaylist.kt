package ru.dravitix.app.ui

import ru.dravitix.app.net.Library

/** Creates a playlist with the given [name] and passes the result to [onPlaylist]. */
internal suspend fun createPlaylistAndNotify(onPlaylist: (Int) -> Unit, name: String) {
    // onPlaylist gets createPlaylist's result and is skipped if that call throws.
    onPlaylist(Library.createPlaylist(name))
}
