/*
 * Renders the actions under a poll: a vote counter that toggles the voter list, plus withdraw,
 * close and edit-question links shown according to the user's vote, authorship and the poll's
 * closed flag. Network work runs through pollViewGo on the given scope, while close and edit only
 * write to the caller's states.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Poll

/** Действия под опросом: счётчик голосов, отзыв голоса, закрытие и правка вопроса. */
@Composable
internal fun FlowRowScope.PollViewActions(
    poll: Poll, votersState: MutableState<Map<Int, List<String>>?>, scope: CoroutineScope,
    ctx: Context, msg: Msg, onChange: (Poll) -> Unit,
    askCloseState: MutableState<Boolean>, askQState: MutableState<String?>,
) {
    // счётчик + «кто за что»
    val ww = if (poll.total % 10 == 1 && poll.total % 100 != 11) "голос"
        else if (poll.total % 10 in 2..4 && poll.total % 100 !in 12..14) "голоса" else "голосов"
    // The noun follows Russian count agreement, so 21 gets the first form, 23 the second, and 11,
    // 14 or 25 the third; the counter is clickable only when total is above zero.
    if (poll.total > 0) Text("${poll.total} $ww — кто за что", color = haze, fontSize = 12.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier.clickable {
            // Acts as a toggle: a loaded voter map is cleared to hide it, otherwise voters are
            // fetched in the background.
            if (votersState.value != null) { votersState.value = null }
            else { pollViewGo(scope, ctx) { loadVoters(msg, votersState) } } })
    else Text("пока никто не голосовал", color = haze2, fontSize = 12.sp)

    // Withdrawal is offered only while the user holds a vote and the poll is still open.
    if (poll.my != null && !poll.closed) Text("забрать голос", color = haze, fontSize = 12.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier.clickable { pollViewGo(scope, ctx) { withdrawPollVote(msg, poll, onChange) } })
    // Only raises the askCloseState flag; nothing is closed from here.
    if (msg.mine && !poll.closed) Text("закрыть", color = haze, fontSize = 12.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier.clickable { askCloseState.value = true })
    // автор правит вопрос в течение часа после отправки
    if (msg.mine && !poll.closed && System.currentTimeMillis() / 1000.0 < msg.at + 3600)
        // msg.at is compared in seconds, so the link shows for 3600 seconds after sending, and
        // tapping puts the current body into askQState.
        Text("изменить вопрос", color = haze, fontSize = 12.sp,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { askQState.value = msg.body })
}
