/*
 * Renders the live chat tab in Compose: messages from Chat.state are flattened by chatRows into
 * day headers, at most one unread marker and message rows marked as the head or tail of a
 * same-author run, and the LazyColumn draws them under keys from rowKey. ChatScreen creates the
 * screen's MutableState holders once (input, reply and edit targets, report target, jump targets,
 * photo viewer, open dialog). It passes them to child content and helper functions, which write
 * them, while its effects react to those writes. Scrolling places the list once at the unread
 * marker or the end, then follows new messages, loads older ones near the top and reports what was
 * read. ChatInput either edits or sends, and a string key picks which dialog is shown.
 */
package ru.dravitix.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.ChatFound
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Person

// Вкладка «Чат»: эфирный чат портала — шапка (зрители, люди, голосования, поиск, дни, звуки),
// лента по дням с линией непрочитанного, поле ввода с ответом, правкой, картинкой и голосованием.

internal fun setReplyTo(replyTo: MutableState<Msg?>, m: Msg?) { replyTo.value = m }
/**
 * Each one-line helper here only writes the given state. The write is what starts the matching
 * effect in ChatScreen: findJump starts the highlighted scroll, jumpId the scroll to a day, and
 * viewer opens the photo zoom.
 */
internal fun chatScreenSetReplyTo(replyTo: MutableState<Msg?>, m: Msg?) = setReplyTo(replyTo, m)
internal fun setEditing(editing: MutableState<Msg?>, m: Msg?) { editing.value = m }
internal fun setInput(input: MutableState<TextFieldValue>, v: TextFieldValue) { input.value = v }
internal fun setReporting(reporting: MutableState<Msg?>, m: Msg?) { reporting.value = m }
internal fun setFindJump(findJump: MutableState<Int?>, id: Int) { findJump.value = id }
internal fun chatScreenSetFindJump(findJump: MutableState<Int?>, id: Int) = setFindJump(findJump, id)
internal fun chatScreenSetJumpId(jumpId: MutableState<Int?>, id: Int) { jumpId.value = id }
internal fun chatScreenSetViewer(viewer: MutableState<String>, url: String) { viewer.value = url }
internal fun chatScreenAct(scope: kotlinx.coroutines.CoroutineScope, ctx: android.content.Context, block: suspend () -> Unit) = act(scope, ctx, block)

/** «@имя » в поле ввода на месте курсора. */
internal fun chatScreenMention(input: MutableState<TextFieldValue>, name: String) {
    val v = input.value
    // selection.min and selection.max cover both a bare caret and a selected range, so any
    // selected text is replaced by the mention.
    val before = v.text.substring(0, v.selection.min)
    // A leading space is added only when the character before the caret is not whitespace. For
    // example, text "hi" with the caret at 2 and the name Ann gives "hi @Ann ".
    val ins = (if (before.isEmpty() || before.last().isWhitespace()) "" else " ") + "@$name "
    // The caret is put right after the inserted text, 2 + 6 = 8 in the example above, so typing
    // continues after the trailing space.
    input.value = TextFieldValue(before + ins + v.text.substring(v.selection.max), TextRange(before.length + ins.length))
}

/** Нажатие на имя: у автора — выбор «упомянуть / страница автора», иначе сразу упоминание. */
internal fun chatScreenPickWho(input: MutableState<TextFieldValue>, who: MutableState<Pair<String, String>?>, author: String, handle: String?) {
    // With no handle there is no author page to offer, so the mention is inserted at once.
    // Otherwise the pair opens the who dialog in ChatScreen.
    if (handle == null) chatScreenMention(input, author) else who.value = author to handle
}

/** Плоский список ленты: день, линия непрочитанного (после [seen]) и сообщения сериями одного автора. */
internal fun chatRows(ms: List<Msg>, seen: Int): List<Row_> {
    val out = ArrayList<Row_>()
    // Once set, this flag stops any further Unread rows, so the marker appears at most once.
    var unread = false
    // одна серия — один автор, один день, без перерыва дольше 5 минут
    fun same(a: Msg?, b: Msg?) = a != null && b != null && a.uid == b.uid && a.day == b.day && b.at - a.at < 300
    ms.forEachIndexed { i, m ->
        val prev = ms.getOrNull(i - 1)
        // On the first message prev is null, so the list always opens with a Day row. A further
        // Day row follows each time the day changes between neighbours.
        if (prev?.day != m.day) out += Row_.Day(m.day)
        // With seen 0 no line is drawn, and the user's own messages never trigger it. For example,
        // with seen 40 and ids 39 (other), 41 (mine), 42 (other), the line goes just before 42.
        val line = !unread && seen > 0 && m.id > seen && !m.mine
        if (line) { out += Row_.Unread; unread = true }
        // A message right after the unread line is always a head, so a run is visually restarted
        // below the marker. Tail is decided by comparing with the next message.
        out += Row_.M(m, head = line || !same(prev, m) || prev?.day != m.day, tail = !same(m, ms.getOrNull(i + 1)))
    }
    return out
}

/**
 * Keys must stay stable across recompositions. Day keys are strings with a "d" prefix and message
 * keys are Int ids, so the two kinds cannot collide, and neither can collide with "unread".
 */
private fun rowKey(r: Row_): Any = when (r) {
    is Row_.Day -> "d" + r.day
    Row_.Unread -> "unread"
    is Row_.M -> r.m.id
}

@Composable
fun ChatScreen() {
    // Any change to the chat state recomposes the screen, but rows are rebuilt only when the
    // message list changes (see the remember key below).
    val st by Chat.state.collectAsState()
    // Kept as a State object rather than delegated, so that it can be handed to ChatItemContent
    // and read inside lambdas at click time.
    val me = Session.me.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    val input = remember { mutableStateOf(TextFieldValue("")) }
    val replyTo = remember { mutableStateOf<Msg?>(null) }
    val editing = remember { mutableStateOf<Msg?>(null) }
    val reporting = remember { mutableStateOf<Msg?>(null) }
    val who = remember { mutableStateOf<Pair<String, String>?>(null) }
    // An empty string means no photo is open. Setting a URL fires the viewer effect below, which
    // opens it and resets the value.
    val viewer = remember { mutableStateOf("") }
    // findJump holds a message to scroll to with a highlight, jumpId a message to scroll just
    // above without one, and hitId the currently highlighted message.
    val findJump = remember { mutableStateOf<Int?>(null) }
    val jumpId = remember { mutableStateOf<Int?>(null) }
    val hitId = remember { mutableStateOf<Int?>(null) }
    // Guards against double submits and disables the send and image buttons while a request runs.
    val sending = remember { mutableStateOf(false) }
    val showPeople = remember { mutableStateOf(false) }
    // An empty string means no dialog is shown.
    val dialog = remember { mutableStateOf("") }   // polls / newpoll / search / days
    // линия «Новые сообщения» — по отметке прочитанного на момент открытия
    val seenAtOpen = remember { Chat.seenId }
    // Based only on the session. ChatInput additionally accepts the authed flag from the chat
    // state.
    val authed = me.value != null

    // Keyed on Unit, so this runs once when the screen enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) { Chat.poll() }
    LaunchedEffect(Unit) { with(ChatStateLoop()) { run() } }
    DisposableEffect(Unit) { ChatVideoDisposer() }
    // «Написать в чат» со страницы автора
    LaunchedEffect(Unit) {
        // The draft is consumed and then reset to null so it is applied once, with the caret
        // placed at its end.
        ChatDraft.text.collect { t -> if (t != null) { input.value = TextFieldValue(t, TextRange(t.length)); ChatDraft.text.value = null } }
    }
    // колокольчик: итоги голосования ведут к его сообщению
    LaunchedEffect(Unit) {
        // The id is cleared before jumping so that a later emission of the same id works again.
        // runCatching keeps a failing jump from throwing out of collect and ending this collector.
        Chat.jump.collect { id -> if (id != null) { Chat.jump.value = null; runCatching { jumpToMessage(id, ctx, findJump) } } }
    }
    // Keyed on the URL, so each new value fires once. Resetting to "" lets the same photo be
    // opened again.
    LaunchedEffect(viewer.value) { if (viewer.value.isNotEmpty()) { Zoom.photo(viewer.value, ""); viewer.value = "" } }

    val rows = remember(st.messages, seenAtOpen) { chatRows(st.messages, seenAtOpen) }
    // Keys the scroll effect below, so it reacts to a new newest message but not to older messages
    // prepended at the top.
    val lastId = st.messages.lastOrNull()?.id
    val placed = remember { mutableStateOf(false) }
    // первый показ — к линии непрочитанного или в конец; потом в конец, если читатель был внизу или написал сам
    LaunchedEffect(lastId) {
        if (rows.isEmpty()) return@LaunchedEffect
        if (!placed.value) {
            // Row_.Unread is a single object, so indexOf finds the marker. If there is none, -1
            // becomes null and the list goes to the last row.
            list.scrollToItem(rows.indexOf(Row_.Unread).takeIf { it >= 0 } ?: rows.lastIndex)
            placed.value = true
        } else {
            // Follows new messages only if the reader was within 3 rows of the end. For example,
            // with lastIndex 49, a last visible index of 46 scrolls and 45 does not. The user's
            // own messages always scroll.
            val seenLast = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            if (seenLast >= rows.lastIndex - 3 || st.messages.last().mine) list.animateScrollToItem(rows.lastIndex)
        }
    }
    // прокрутка вверх догружает старые
    LaunchedEffect(list) {
        // The placed guard keeps the first frame, where index 0 is visible before the initial
        // scroll, from loading older messages. snapshotFlow emits only when the index changes.
        snapshotFlow { list.firstVisibleItemIndex }.collect { if (it < 3 && placed.value) Chat.older() }
    }
    // прочитано — то, что было на экране
    LaunchedEffect(list, rows) {
        // Keyed on rows as well, so the new list is read after every change.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index }.collect { idx ->
            val r = idx?.let { rows.getOrNull(it) }
            // Reports the highest message id among all rows up to the last visible one. For
            // example, if rows 0..10 hold ids 100..108, Chat.seen(108) is called. Nothing is
            // reported before the first placement.
            if (placed.value && r != null) rows.take(idx + 1).filterIsInstance<Row_.M>().maxOfOrNull { it.m.id }?.let(Chat::seen)
        }
    }
    // переход к сообщению (поиск, голосования, ответ) — с подсветкой; к дню — к его началу
    LaunchedEffect(findJump.value, rows) {
        val id = findJump.value ?: return@LaunchedEffect
        // If the message is not in rows yet, findJump stays set and the effect reruns when rows
        // change, for example after older messages arrive.
        val idx = rows.indexOfFirst { it is Row_.M && it.m.id == id }
        if (idx >= 0) { findJump.value = null; list.scrollToItem(idx); hitId.value = id }
    }
    LaunchedEffect(jumpId.value, rows) {
        val id = jumpId.value ?: return@LaunchedEffect
        val idx = rows.indexOfFirst { it is Row_.M && it.m.id == id }
        // Scrolls one row above the message so the Day header over it stays in view, clamped at 0
        // for the first row.
        if (idx >= 0) { jumpId.value = null; list.scrollToItem((idx - 1).coerceAtLeast(0)) }
    }
    // Restarts on every new hit, so a fresh highlight within 3 seconds cancels the pending clear
    // of the previous one.
    LaunchedEffect(hitId.value) { if (hitId.value != null) { delay(3000); hitId.value = null } }

    val mention = remember { MentionSelected(input) }
    // Tapping yourself, or tapping anyone as a guest, does nothing.
    val onPerson: (Person) -> Unit = { p -> if (authed && p.id != me.value?.id) mention(p.name) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            sending.value = true
            act(scope, ctx) { pickAndSend(input.value.text, replyTo.value, ctx, uri, input, replyTo, sending) }
        }
    }
    val send: () -> Unit = {
        val text = input.value.text
        val ed = editing.value
        if (text.isNotBlank() && !sending.value) {
            sending.value = true
            act(scope, ctx) {
                try {
                    if (ed != null) Chat.edit(ed.id, text) else Chat.send(text, replyTo.value?.id)
                    // Reached only if edit or send returns normally. On failure, finally still
                    // clears sending but the typed text and reply stay.
                    input.value = TextFieldValue(""); replyTo.value = null; editing.value = null
                    Chat.typing(false)
                } finally { sending.value = false }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(ink)) {
        // шапка
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Эфирный чат", color = paper, fontSize = 15.sp, fontFamily = unbounded, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("в чате ${st.viewers} · на портале ${st.listeners}", color = haze2, fontSize = 12.sp)
            }
            // The badge counts only people marked online.
            IconButton({ showPeople.value = !showPeople.value }) { ChatHeaderOnlineIcon(st.people.count { it.online }, showPeople) }
            IconButton({ dialog.value = "polls" }) { ChatHeaderPollsIcon(st.polls) }
            IconButton({ dialog.value = "search" }) { Icon(Icons.Filled.Search, "Поиск по чату", tint = haze) }
            IconButton({ dialog.value = "days" }) { Icon(Icons.Filled.CalendarMonth, "Переход к дню", tint = haze) }
            ChatSoundButton()
        }
        if (showPeople.value && st.people.isNotEmpty()) {
            val people = PersonItemContent(st.people, onPerson, mention)
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(st.people.size, key = { st.people[it].id }) { i -> people.invoke(this, i) }
            }
        }
        Box(Modifier.weight(1f)) {
            // Until the first load this shows the error text, if any. After loading, an empty list
            // shows the prompt instead.
            if (!st.loaded) Loading(st.error)
            else if (rows.isEmpty()) Loading("Здесь пока тихо. Напишите первым!")
            else LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(bottom = 8.dp)) {
                // The "older" key is a string distinct from the day and "unread" keys and from the
                // Int message ids.
                if (st.loadingOlder) item(key = "older") { Loading() }
                val content = ChatItemContent(rows, scope, ctx, rows, list, me, hitId, replyTo, editing, input, reporting, who, viewer, findJump)
                items(rows.size, key = { rowKey(rows[it]) }) { i -> content(this, i) }
            }
            // Drawn in the same Box after the list, so the player sits on top of the messages.
            ChatVideoPlayer(Modifier.align(Alignment.TopCenter))
        }
        // The verb agrees with the count: one name takes the singular form, two or more take the
        // plural.
        if (st.typing.isNotEmpty()) Text(
            st.typing.joinToString(", ") + if (st.typing.size == 1) " печатает…" else " печатают…",
            color = haze, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
        )
        // The field is shown if either the chat state or the session reports a signed-in user.
        ChatInput(st.authed || authed, st.imgOk, st.imgWhy, st.pollOk, input, replyTo, editing, sending, send,
            onImage = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onPoll = { dialog.value = "newpoll" })
    }

    reporting.value?.let { m ->
        val reason = remember(m) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reporting.value = null },
            title = { Text("Пожаловаться на сообщение") },
            text = { OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Что не так?") }) },
            confirmButton = { TextButton({ reporting.value = null; act(scope, ctx) { ReportMsgAction(m, ctx, reason).run() } }) { Text(Strings.report) } },
            dismissButton = { TextButton({ reporting.value = null }) { Text(Strings.cancel) } },
            containerColor = ink1,
        )
    }
    who.value?.let { (name, handle) ->
        AlertDialog(
            onDismissRequest = { who.value = null },
            title = { Text(name) },
            text = {
                Column {
                    // Guests see only the author page entry.
                    if (authed) Text("✉️ Упомянуть в чате", color = paper, fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth().clickable { who.value = null; mention(name) }.padding(vertical = 12.dp))
                    Text("👤 Страница автора", color = paper, fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth().clickable { who.value = null; Nav.author(handle) }.padding(vertical = 12.dp))
                }
            },
            confirmButton = {},
            containerColor = ink1,
        )
    }
    // Each pick closes its dialog before jumping. Poll and search picks scroll with a highlight
    // through findJump, while a day pick scrolls to the day's start through jumpId.
    when (dialog.value) {
        "polls" -> PollsDialog(authed, st.polls, { id -> dialog.value = ""; act(scope, ctx) { JumpToMsgAction(id, ctx, findJump).run() } }) { dialog.value = "" }
        "newpoll" -> NewPollDialog(replyTo) { dialog.value = "" }
        "search" -> SearchDialog({ m -> dialog.value = ""; act(scope, ctx) { jumpToMessage(m.id, ctx, findJump) } }) { dialog.value = "" }
        "days" -> CalendarDialog({ day -> dialog.value = ""; act(scope, ctx) { jumpToDay(day, ctx, jumpId) } }) { dialog.value = "" }
    }
}

/** Поле ввода: ответ или правка над ним, картинка, голосование, отправка. Гостю — приглашение войти. */
@Composable
private fun ChatInput(
    authed: Boolean, imgOk: Boolean, imgWhy: String, pollOk: Boolean,
    input: MutableState<TextFieldValue>, replyTo: MutableState<Msg?>, editing: MutableState<Msg?>,
    sending: MutableState<Boolean>, send: () -> Unit, onImage: () -> Unit, onPoll: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Guests get a sign-in prompt and the function returns early, so no field or buttons are
    // composed.
    if (!authed) {
        Text("Читать может каждый, писать — вошедшие. Войти →", color = accent, fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().background(ink1).clickable { Nav.clear(); currentTab.value = 4 }   // Кабинет: вход
                .padding(horizontal = 16.dp, vertical = 14.dp))
        return
    }
    Column(Modifier.fillMaxWidth().background(ink1)) {
        (editing.value ?: replyTo.value)?.let { r ->
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (editing.value != null) "Правка сообщения" else "Ответ: ${r.author}", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // A message with a blank body is shown as a picture placeholder.
                    Text(r.body.ifBlank { "🖼 Картинка" }, color = haze, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Closing an edit also empties the field, since it holds the edit draft. Closing a
                // reply keeps the typed text. The reply target is cleared in both cases.
                IconButton({
                    if (editing.value != null) { editing.value = null; input.value = TextFieldValue("") }
                    replyTo.value = null
                }) { Icon(Icons.Filled.Close, "Отменить", tint = haze) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The image and poll buttons are hidden while editing.
            if (editing.value == null) {
                // When images are not allowed, the server's reason is shown instead, and a blank
                // reason is passed as null.
                IconButton({ if (imgOk) onImage() else toast(ctx, imgWhy.ifBlank { null }) }, enabled = !sending.value) {
                    Icon(Icons.Filled.Image, "Картинка", tint = haze)
                }
                if (pollOk) IconButton(onPoll) { Icon(Icons.Filled.Poll, "Голосование", tint = haze) }
            }
            OutlinedTextField(
                input.value, { v -> input.value = v; scope.launch { Chat.typing(v.text.isNotBlank()) } },
                Modifier.weight(1f).heightIn(max = 140.dp), placeholder = { Text("Сообщение") }, maxLines = 5,
                shape = RoundedCornerShape(20.dp),
            )
            // Uses the same condition as the guard inside send.
            IconButton(send, enabled = input.value.text.isNotBlank() && !sending.value) {
                Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = if (input.value.text.isNotBlank()) accent else haze2)
            }
        }
    }
}

/** Поиск по чату: слова целиком, новые выше; «Поищу ещё» — следующая страница. */
@Composable
private fun SearchDialog(onPick: (Msg) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val fm = LocalFocusManager.current
    val kb = LocalSoftwareKeyboardController.current
    val query = remember { mutableStateOf("") }
    val found = remember { mutableStateOf<ChatFound?>(null) }
    val more = remember { mutableStateOf(false) }
    // Input is trimmed and empty queries are ignored. Each search asks for page 0 and replaces
    // earlier results.
    val go = { val q = query.value.trim(); if (q.isNotEmpty()) act(scope, ctx) { found.value = Chat.search(q, 0) } }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(ink)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("Поиск по чату") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { go() }))
                IconButton({ go() }) { Icon(Icons.Filled.Search, "Найти", tint = paper) }
                IconButton(onClose) { Icon(Icons.Filled.Close, "Закрыть", tint = haze) }
            }
            // Before the first search returns, nothing is drawn below the search bar.
            val f = found.value ?: return@Column
            // plural receives the count and three word forms to pick from.
            Text(if (f.total == 0) "Ничего не нашлось" else "Нашлось: " + plural(f.total, "сообщение", "сообщения", "сообщений"),
                color = haze2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 18.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                val rows = SearchItemContent(f.items, fm, kb, onPick, f)
                items(f.items.size, key = { f.items[it].id }) { i -> with(rows) { Content(i) } }
                // The extra item is added only while the result reports more. It receives the
                // query, the current result and the more and found states.
                if (f.more) item { SearchFoundItem(scope, query.value, f, more, found).invoke(this, 0) }
            }
        }
    }
}

/**
 * Month names indexed from 0, so a month number maps to index number − 1.
 */
private val MONTHS_NOM = listOf("ЯНВАРЬ", "ФЕВРАЛЬ", "МАРТ", "АПРЕЛЬ", "МАЙ", "ИЮНЬ", "ИЮЛЬ", "АВГУСТ", "СЕНТЯБРЬ",
    "ОКТЯБРЬ", "НОЯБРЬ", "ДЕКАБРЬ")

/** Дни с сообщениями по месяцам; выбор дня — переход к его началу. */
@Composable
private fun CalendarDialog(onPick: (String) -> Unit, onClose: () -> Unit) {
    val failed = remember { mutableStateOf(false) }
    // null means still loading. On failure the flag is set and the list is empty, which is why the
    // failed check comes before isEmpty below.
    val days by produceState<List<Pair<String, Int>>?>(null) { value = runCatching { Chat.days() }.getOrElse { failed.value = true; emptyList() } }
    Dialog(onClose) {
        Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).clip(RoundedCornerShape(18.dp)).background(ink1).padding(vertical = 10.dp)) {
            Text("Переход к дню", color = paper, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp))
            val d = days
            if (d == null) Loading() else if (failed.value) Loading("Не удалось загрузить дни") else if (d.isEmpty()) Loading("Сообщений пока нет")
            else LazyColumn {
                // Groups by the first seven characters of the day string. The text after '-' is
                // parsed as the month number, falling back to 1, and the first four characters
                // form the year label.
                d.groupBy { it.first.take(7) }.forEach { (ym, inMonth) ->
                    val label = MONTHS_NOM[(ym.substringAfter('-').toIntOrNull() ?: 1) - 1] + " " + ym.take(4)
                    item(key = ym) { CalendarDialogLabel(label) }
                    // Day string keys stay unique within a month. Each row gets the day and its
                    // count.
                    items(inMonth.size, key = { inMonth[it].first }) { i -> CalendarDialogDayRow(onPick, inMonth[i].first, inMonth[i].second) }
                }
            }
        }
    }
}
