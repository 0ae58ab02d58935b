/*
 * Runs drag tracking inside a pointer input scope and hands each gesture to dragGesture with the
 * same parameters.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.dragTrack(
    pad: Float,
    w: Float,
    slop: Float,
    cur: State<Float>,
    drag: State<(Float) -> Unit>,
    release: State<(Float, Float, Boolean) -> Unit>,
) {
    // awaitEachGesture starts dragGesture again for every new gesture until this coroutine is
    // cancelled.
    awaitEachGesture(dragGesture(pad, w, slop, cur, drag, release))
}
