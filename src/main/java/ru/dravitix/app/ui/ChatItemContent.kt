/*
 * Renders one entry of the chat message list by index, picking a day pill, the unread marker or a
 * full message row from the Row_ variant. The screen's shared state is passed in once, and invoke
 * is then called for each item and reads that state. For message rows it works out display flags,
 * then builds handler objects that write back into the same MutableStates (reply and edit targets,
 * input text, report target, viewer, jump) and hands them to MessageRow.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.chat.Msg

// Тело элемента списка сообщений в ChatScreen: разделитель дня,
// линия непрочитанного или строка сообщения.
class ChatItemContent(
    private val items: List<Row_>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val itemsInlined: List<Row_>,
    private val list: LazyListState,
    private val authed: State<Any?>,
    private val hitId: MutableState<Int?>,
    private val replyTo: MutableState<Msg?>,
    private val editing: MutableState<Msg?>,
    private val input: MutableState<TextFieldValue>,
    private val reporting: MutableState<Msg?>,
    private val who: MutableState<Pair<String, String>?>,
    private val viewer: MutableState<String>,
    private val findJump: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        when (val row = items[index]) {
            is Row_.Day -> DayPill(row.day)
            Row_.Unread -> UnreadLine()
            is Row_.M -> {
                val msg = row.m
                val head = row.head
                val tail = row.tail
                // Reading authed.value here ties the row to that State, so names appear or vanish
                // on recomposition when it switches between null and non-null.
                val showName = authed.value != null
                val found = hitId.value
                // Only the searched message is highlighted: with hitId 17, the row whose msg.id is
                // 17 gets true and every other row false; a null hitId clears every highlight.
                val isFound = found != null && msg.id == found
                // Обработчики запоминаются; зависящие от scope/ctx/списка пересоздаются при их смене.
                val onReply = remember { ReplyHandler(replyTo, editing) }
                val onEdit = remember { EditHandler(editing, replyTo, input) }
                val onSend = remember(scope, ctx) { ReactHandler(scope, ctx) }
                val onReport = remember { ReportHandler(reporting) }
                val onInput = remember { MentionSelected(input) }
                val onWho = remember { PickWhoOnMessage(input, who) }
                val onViewer = remember { SetViewer(viewer) }
                val onMedia = remember(scope, ctx) { PlayTrackAction(scope, ctx) }
                // Also keyed on itemsInlined, so replacing that row list yields a new action built
                // with the current list instead of the old one.
                val onScroll = remember(itemsInlined, scope, list) { ScrollToMessageAction(itemsInlined, scope, list) }
                val onJump = remember(scope, ctx) { JumpHandler(ctx, findJump, scope) }
                MessageRow(
                    m = msg, isHead = head, isTail = tail, showName = showName, found = isFound,
                    onReply = onReply,
                    onEdit = onEdit,
                    onSend = onSend,
                    onReport = onReport,
                    onInput = onInput,
                    onWho = onWho,
                    onViewer = onViewer,
                    onMedia = onMedia,
                    onScroll = onScroll,
                    onJump = onJump,
                )
            }
        }
    }
}
