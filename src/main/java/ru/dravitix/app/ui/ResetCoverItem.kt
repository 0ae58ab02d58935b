/*
 * Settings row with no icon and no subtitle that restores the Suno cover by calling
 * Author.resetCover for this track's id.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.net.Author

class ResetCoverItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: Int,
    private val busy: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Setting(null, "Вернуть обложку из Suno", null) {
            // myTrackScreenAct receives the scope, the busy state and the context, a "Returning…"
            // message and a "Cover from Suno" message, plus the lambda that makes the reset call.
            myTrackScreenAct(scope, busy, context, "Возвращаем…", "Обложка из Suno") { Author.resetCover(id) }
        }
    }
}
