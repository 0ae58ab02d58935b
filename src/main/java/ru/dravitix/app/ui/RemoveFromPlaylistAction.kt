/*
 * Suspending wrapper that removes one track, by its id, from playlist pid via Library.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

suspend fun removeFromPlaylistAction(pid: Int, track: Track) {
    Library.removeFrom(pid, track.id)
}
