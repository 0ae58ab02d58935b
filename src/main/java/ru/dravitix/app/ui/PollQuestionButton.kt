/*
 * A composable button that saves an edited poll question. The click handler collapses whitespace
 * in q, clears askQ, and passes pollViewGo a suspend action. That action asks Chat.pollQuestion
 * for the updated message and gives the result to onEdited.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg

/** Кнопка сохранения вопроса опроса: сжимает пробелы, сбрасывает [askQ] и отправляет новый вопрос. */
internal class PollQuestionButton(
    private val q: String, private val scope: CoroutineScope, private val ctx: Context,
    private val onEdited: (Msg) -> Unit, private val m: Msg, private val askQ: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // The handler is remembered per q, scope, ctx, onEdited and m, so it is rebuilt on every
        // keystroke that changes q.
        val onClick: () -> Unit = remember(q, scope, ctx, onEdited, m) {
            {
                // Any whitespace run becomes one space, then the ends are trimmed, e.g. "  Who\t
                // wins? " becomes "Who wins?".
                val nq = Regex("\\s+").replace(q, " ").trim()
                // askQ is cleared before the save is launched, so clearing it does not wait for
                // the save to finish.
                askQ.value = null
                val action: suspend () -> Unit = { onEdited(Chat.pollQuestion(m, nq)) }
                pollViewGo(scope, ctx, action)
            }
        }
        TextButton(
            onClick = onClick, enabled = q.trim().length >= 3, content = pollQuestionButtonContent
        )
    }
}
