/*
 * Suspending wrapper that passes the track's id to Library.vote.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

suspend fun voteTrackAction(track: Track) {
    Library.vote(track.id)
}
