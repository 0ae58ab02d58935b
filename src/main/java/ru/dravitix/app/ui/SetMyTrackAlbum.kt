/*
 * Suspending pass-through to Author.setAlbum for the given track id.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

internal suspend fun setMyTrackAlbum(id: Int, album: String) {
    Author.setAlbum(id, album)
}
