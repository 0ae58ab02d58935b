/*
 * A click handler that removes the track id from picked when on is true and adds it otherwise,
 * replacing the whole set so state readers update.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.MyTrack
import kotlin.Function0

internal class CreateAlbumTogglePick(
    private val on: Boolean,
    private val track: MyTrack,
    private val picked: MutableState<Set<Int>>,
) : Function0<Unit> {
    override fun invoke() {
        picked.value = if (on) picked.value - track.t.id else picked.value + track.t.id
    }
}
