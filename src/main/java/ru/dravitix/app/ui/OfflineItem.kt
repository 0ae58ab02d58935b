/*
 * Shows a toggle row whose checked state comes from track.offline. Flipping it passes the new
 * value to Author.setOffline via myTrackScreenAct, along with the coroutine scope, the shared busy
 * state and the "Сохраняем…" label.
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

/** «Можно слушать офлайн» — переключается в любой момент.
 *  Сохраняется асинхронно. */
internal class OfflineItem(
    private val track: MyTrack,
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: Int,
    private val busy: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keyed on scope, context and id; v is the switch's new value, sent unchanged for this
        // song id.
        val onToggle = remember(scope, context, id) {
            { v: Boolean ->
                myTrackScreenAct(scope, busy, context, "Сохраняем…") { Author.setOffline(id, v) }
            }
        }
        // checked follows track.offline on each composition rather than the value last sent.
        Toggle(
            "Можно слушать офлайн",
            "слушатели могут сохранить песню в приложении",
            checked = track.offline,
            onChange = onToggle,
        )
    }
}
