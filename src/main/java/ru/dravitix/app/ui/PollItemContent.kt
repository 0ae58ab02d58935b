/*
 * Draws one entry of a lazy list of polls: the author and time, the message text, the poll widget,
 * and a link back to the message in the chat. Messages without a poll draw nothing, so they take
 * no space in the list. The callbacks given to PollView write their changes back into the shared
 * page state holding the loaded ChatFound, and removal filters the message out by id. These
 * callbacks are remembered per message, so recomposition reuses them.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dravitix.app.chat.ChatFound
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Poll

/**
 * Пункт списка опросов: автор, время, текст сообщения, сам опрос
 * и ссылка на сообщение в чате. Сообщения без опроса не рисуются.
 */
@Composable
internal fun LazyItemScope.PollItemContent(
    items: List<Msg>,
    index: Int,
    authed: Boolean,
    onPick: (Msg) -> Unit,
    page: MutableState<ChatFound?>
) {
    // The index must fall within items, otherwise the lookup throws.
    val msg = items[index]
    val poll = msg.poll
    // Checking a local copy lets Kotlin smart-cast poll to non-null for PollView, while msg.poll
    // itself stays nullable. When it is null, neither the content nor the divider is emitted.
    if (poll != null) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the time keep its natural width, and a long name is cut with an
                // ellipsis in the remaining space.
                Text(
                    text = msg.author,
                    modifier = Modifier.weight(1f),
                    color = nickColor(msg.uid),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = dayLabel(msg.day) + ", " + hhmm(msg.at),
                    color = Haze2,
                    fontSize = 12.sp
                )
            }
            Text(
                text = msg.body,
                modifier = Modifier.padding(top = 3.dp),
                color = Paper,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp
            )
            // Обновлённый опрос подменяется в загруженной странице
            val onVoted = remember(msg) { PollsDialogPollUpdate(page, msg) }
            // Снятый опрос убирается со страницы
            val onRemoved = remember(msg) {
                { _: Poll ->
                    page.value = page.value?.let { f -> f.copy(items = f.items.filter { it.id != msg.id }) }
                }
            }
            // The non-null poll local is passed alongside msg, so PollView gets the checked value.
            // Правка вопроса переносится в страницу так же
            val onEdited = remember(msg) { PollsDialogMsgUpdate(page, msg) }
            // The remember blocks above are keyed on msg, so a new Msg instance gives new
            // callbacks that capture it rather than the old one.
            PollView(msg, poll, authed, Modifier.fillMaxWidth(), onVoted, onRemoved, onEdited)
            // Keyed on both onPick and msg, so the lambda never calls a stale handler or targets a
            // stale message.
            val onClick = remember(onPick, msg) { { onPick(msg) } }
            Text(
                text = "к сообщению в чате →",
                modifier = Modifier.padding(top = 8.dp).clickable(onClick = onClick),
                color = Haze,
                fontSize = 12.sp,
                textDecoration = TextDecoration.Underline
            )
        }
        // The 1 dp divider sits inside the non-null branch, so it follows only entries that
        // actually show a poll.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .height(1.dp)
                .background(Color(0x1FFFFFFF))
        )
    }
}
