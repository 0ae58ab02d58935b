/*
 * Builds the action row for one track inside a FlowRow, with each button going through Act. The
 * like label is computed from the track's server count and the shared liked set, so it changes as
 * soon as that set changes. vote needs a signed-in user and otherwise switches to tab 4; the
 * request runs in the given scope, and failures become a short toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

/** Ряд действий трека: лайк, оценка, подпевать, на страницу, поделиться. */
class TrackActions(
    private val track: Track,
    private val me: State<Me?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val active: Boolean,
    private val liked: State<Set<Int>>,
    private val start: () -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        val isLiked = track.id in liked.value
        // Счётчик лайков сразу сдвигается на ±1 — оптимистичное обновление.
        val shownVotes = track.votes + when {
            // Example: votes 10, voted false and the id in liked gives 11; votes 10, voted true
            // and the id not in liked gives 9; matching states leave 10.
            isLiked && !track.voted -> 1
            !isLiked && track.voted -> -1
            else -> 0
        }
        val heart = if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
        Act(heart, "Нравится · $shownVotes", isLiked) { vote() }
        Act(null, "★ Оцени ТриВ", false) { Rate.open(track) }
        Act(null, "🎤 Подпевать", false) {
            // The player is started only when it is not already active; the full player opens in
            // either case.
            if (!active) start() // запускаем поток
            FullPlayer.show(true)
        }
        Act(null, "Страница песни", false) { Nav.song(track.id) }
        Act(Icons.Filled.Share, "Поделиться", false) {
            share(context, "${track.title} — ${track.author}", "https://music.example/t/${track.id}")
        }
    }

    private fun vote() {
        if (me.value == null) {
            Nav.clear(); currentTab.value = 4   // лайкнуть может только вошедший
            return
        }
        scope.launch {
            // Cancellation is rethrown so that a cancelled scope is not shown as an error toast.
            runCatching { Library.vote(track.id) }
                .onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
        }
    }
}

/** Кнопка ряда действий: иконка (или без), подпись; [on] — залитая. */
@Composable
private fun Act(icon: ImageVector?, label: String, on: Boolean, onClick: () -> Unit) = PillAction(label, on, icon, onClick)
