package ru.dravitix.app.ui

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.ChatFound
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Poll
import ru.dravitix.app.chat.PollCounts

// Голосования чата: само голосование под сообщением, окно со списком голосований и создание нового.

/** Действие голосования в фоне; ошибка — тостом. */
internal fun pollViewGo(scope: CoroutineScope, ctx: Context, action: suspend () -> Unit) {
    act(scope, ctx, action)
}

internal val pollQuestionButtonContent: @Composable RowScope.() -> Unit = { Text("Сохранить") }

/**
 * Голосование: варианты с долями (нажатие — голос или смена голоса), счётчик и «кто за что»,
 * «забрать голос», закрытие и правка вопроса автором. [onChange] — новый вид голосования,
 * [onRemoved] — закрытое автором, [onEdited] — сообщение с новым вопросом.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PollView(
    msg: Msg, poll: Poll, authed: Boolean, modifier: Modifier,
    onChange: (Poll) -> Unit, onRemoved: (Poll) -> Unit, onEdited: (Msg) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val cur = remember(poll) { mutableStateOf(poll) }
    val voters = remember(msg.id) { mutableStateOf<Map<Int, List<String>>?>(null) }
    val askClose = remember { mutableStateOf(false) }
    val askQ = remember { mutableStateOf<String?>(null) }
    val change: (Poll) -> Unit = { np ->
        cur.value = np; onChange(np)
        // открытый список «кто за что» обновляется вместе с голосом
        if (voters.value != null) pollViewGo(scope, ctx) { loadVoters(msg, voters) }
    }
    val p = cur.value
    Column(modifier.padding(top = 6.dp)) {
        p.options.forEachIndexed { i, o ->
            val share = if (p.total > 0) o.n.toFloat() / p.total else 0f
            val mine = p.my == i
            Box(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp)).background(Color(0x14FFFFFF))
                .clickable(enabled = authed && !p.closed && !mine) { pollViewGo(scope, ctx) { votePollOption(msg, p, i, change) } }) {
                Box(Modifier.matchParentSize()) {
                    Box(Modifier.fillMaxWidth(share).fillMaxHeight().background(if (mine) accent.copy(alpha = .35f) else Color(0x1FFFFFFF)))
                }
                Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text((if (mine) "✓ " else "") + o.text, Modifier.weight(1f), color = paper, fontSize = 14.sp)
                    // доли видны проголосовавшему и после закрытия
                    if (p.my != null || p.closed) Text("${(share * 100).toInt()}% · ${o.n}", color = haze, fontSize = 12.sp)
                }
            }
            voters.value?.get(i)?.takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(", "), color = haze2, fontSize = 11.sp, modifier = Modifier.padding(start = 10.dp, bottom = 2.dp))
            }
        }
        val ends = p.endsAt
        Text(
            when {
                p.closed -> "Голосование завершено"
                ends != null -> "Идёт до ${dayLabel(Instant.ofEpochSecond(ends.toLong()).atZone(ZoneId.systemDefault()).toLocalDate().toString())}, ${hhmm(ends)}"
                else -> "Без срока"
            },
            color = haze2, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp),
        )
        FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PollViewActions(p, voters, scope, ctx, msg, change, askClose, askQ)
        }
    }
    if (askClose.value) AlertDialog(
        onDismissRequest = { askClose.value = false },
        title = { Text("Закрыть голосование?") },
        text = { Text("Голосовать больше будет нельзя, итог появится в чате.") },
        confirmButton = {
            TextButton({
                askClose.value = false
                pollViewGo(scope, ctx) { PollViewClose(msg, p) { np -> change(np); onRemoved(np) }() }
            }) { Text("Закрыть") }
        },
        dismissButton = { TextButton({ askClose.value = false }) { Text(Strings.cancel) } },
        containerColor = ink1,
    )
    askQ.value?.let { q ->
        AlertDialog(
            onDismissRequest = { askQ.value = null },
            title = { Text("Вопрос голосования") },
            text = { OutlinedTextField(q, { askQ.value = it }, Modifier.fillMaxWidth()) },
            confirmButton = { PollQuestionButton(q, scope, ctx, onEdited, msg, askQ)() },
            dismissButton = { TextButton({ askQ.value = null }) { Text(Strings.cancel) } },
            containerColor = ink1,
        )
    }
}

/** Окно голосований чата: идут / завершённые, страницами; «к сообщению» ведёт в ленту. */
@Composable
internal fun PollsDialog(authed: Boolean, counts: PollCounts, onPick: (Int) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf("open") }
    val page = remember { mutableStateOf<ChatFound?>(null) }
    val more = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf(false) }
    val retry = remember { mutableStateOf(0) }
    LaunchedEffect(tab.value, retry.value) {
        val t = tab.value
        page.value = null
        err.value = false
        runCatching { Chat.polls(t, 0) }
            .onSuccess { page.value = it }
            .onFailure { if (it is CancellationException) throw it; err.value = true }
    }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(ink)) {
            Row(Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Голосования", Modifier.weight(1f), color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = unbounded)
                IconButton(onClose) { Icon(Icons.Filled.Close, "Закрыть", tint = haze) }
            }
            Row(Modifier.padding(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("Идут · ${counts.open}", tab.value == "open") { tab.value = "open" }
                Chip("Завершённые · ${counts.closed}", tab.value == "closed") { tab.value = "closed" }
            }
            val f = page.value
            when {
                err.value -> Text("Не удалось загрузить голосования. Повторить", color = accent, fontSize = 14.sp,
                    modifier = Modifier.clickable { retry.value++ }.padding(horizontal = 18.dp, vertical = 12.dp))
                f == null -> Loading()
                f.items.isEmpty() -> Loading(if (tab.value == "open") "Сейчас голосований нет" else "Завершённых голосований пока нет")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(f.items.size, key = { f.items[it].id }) { i -> PollItemContent(f.items, i, authed, { m -> onPick(m.id) }, page) }
                    if (f.more) item { PollsDialogLoadMoreItem(scope, f, more, tab, page) }
                }
            }
        }
    }
}

/** Новое голосование: вопрос, 2–10 вариантов, срок. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NewPollDialog(replyTo: MutableState<Msg?>, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val q = remember { mutableStateOf("") }
    val options = remember { mutableStateListOf("", "") }
    val days = remember { mutableStateOf(1) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Новое голосование") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(q.value, { q.value = it }, Modifier.fillMaxWidth(), label = { Text("Вопрос") })
                options.forEachIndexed { i, o ->
                    OutlinedTextField(o, { options[i] = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Вариант ${i + 1}") })
                }
                if (options.size < 10) Text("+ ещё вариант", color = accent, fontSize = 14.sp,
                    modifier = Modifier.clickable { options += "" }.padding(vertical = 4.dp))
                Text("Сколько идёт", color = haze2, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { DaysOptions(days) }
            }
        },
        confirmButton = {
            TextButton({
                act(scope, ctx) { createPollAndClearReply(q.value, options.toList(), replyTo.value, days.value, replyTo); onClose() }
            }, enabled = q.value.trim().length >= 3 && options.count { it.isNotBlank() } >= 2) { Text("Создать") }
        },
        dismissButton = { TextButton(onClose) { Text(Strings.cancel) } },
        containerColor = ink1,
    )
}
