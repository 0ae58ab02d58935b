/*
 * Callable that opens the MyTrack screen for the track's t.id.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.MyTrack

/** Открыть трек. */
internal class OpenTrackAction(private val track: MyTrack) : () -> Unit {
    override fun invoke() {
        Nav.open(Screen.MyTrack(track.t.id))
    }
}
