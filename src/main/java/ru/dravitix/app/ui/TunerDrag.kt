package ru.dravitix.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

/** Драг по тюнеру: следует за пальцем по X, при отпускании выбирает радио под пальцем. */
suspend fun AwaitPointerEventScope.awaitTunerDrag(
    x0: Float,                              // стартовый X
    box: PointerInputScope,
    drag: MutableState<Int?>,       // радио под пальцем во время драга
    pick: State<(Int) -> Unit>,           // выбор радио
) {
    val down = awaitFirstDown()
    drag.value = at(x0, box, down.position.x)
    // Consumed so other gesture handlers treat the press as handled.
    down.consume()
    while (true) {
        // Only the first finger is followed. If it is missing from an event, the drag ends.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break    // палец отпущен
        drag.value = at(x0, box, change.position.x)
        change.consume()
    }
    // A null value means nothing is picked. The value is cleared before the pick callback runs.
    drag.value?.let { r ->                 // выбираем радио под пальцем
        drag.value = null
        pick.value(r)
    }
}
