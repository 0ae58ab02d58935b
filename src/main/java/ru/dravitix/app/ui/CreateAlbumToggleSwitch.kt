/*
 * A switch callback doing the same toggle as a click. The new Boolean passed in is ignored, so the
 * captured on decides whether to add or remove.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.MyTrack
import kotlin.Function1

internal class CreateAlbumToggleSwitch(
    private val on: Boolean,
    private val track: MyTrack,
    private val picked: MutableState<Set<Int>>,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        picked.value = if (on) picked.value - track.t.id else picked.value + track.t.id
    }
}
