/*
 * Shows a toggle row whose checked state comes from track.explicit. Flipping it passes the new
 * value to Author.setExplicit via myTrackScreenAct, together with the coroutine scope, the shared
 * busy state and the "Сохраняем…" label.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.net.Author
import ru.dravitix.app.net.MyTrack

/** «Ненорматив» — решение автора, переключается в любой момент.
 *  Сохраняется асинхронно. */
internal class ExplicitItem(
    private val track: MyTrack,
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: Int,
    private val busy: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on scope, context and id; v is the toggle's new value and goes straight to the
        // save call for this song id.
        val onToggle = remember(scope, context, id) {
            { v: Boolean ->
                myTrackScreenAct(scope, busy, context, "Сохраняем…") { Author.setExplicit(id, v) }
            }
        }
        // checked is read from track on each composition, not from the v the lambda received.
        Toggle(
            "Ненормативная лексика (!)",
            "значок у песни; решение автора важнее подсказки словаря",
            checked = track.explicit,
            onChange = onToggle,
        )
    }
}
