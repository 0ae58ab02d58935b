/*
 * Builds the riddle pages. RiddleScreen loads one riddle and splits its posts into root answers
 * and replies grouped by pid. While the riddle is open, its author or an admin can finish or
 * delete it. RiddleNewScreen fetches /api/riddles/form and passes the form state to
 * riddleNewScreenItem. Screen state lives in remembered MutableState objects, and the small
 * get/set helpers read and write them by reference, so a change made through them shows on screen.
 * The colours, the rLeft time formatter and the R-prefixed field, button and post widgets are
 * shared by both screens.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub

// Загадки «Угадай»: страница загадки (RiddleScreen) и форма новой (RiddleNewScreen) с их виджетами.

internal val RGold = Color(0xFFFDE047)
/**
 * Green used for the «угадал» mark on a post.
 */
internal val RGreen = Color(0xFF4ADE80)
internal val Cream = Color(0xFFFFF7E6)  // текст на акцентной плашке

/** Длина ответа или реплики в ветке. */
private const val MAX_LEN = 300

internal fun robjs(arr: JSONArray?): List<JSONObject> = objs(arr)

/** Сколько осталось (секунды): «3 дн 4 ч», «5 ч 12 мин», «7 мин». */
internal fun rLeft(sec: Double): String {
    // NaN and negative inputs count as 0 seconds.
    val s = if (sec.isNaN()) 0L else maxOf(sec.toLong(), 0L)
    val d = s / 86400; val h = s % 86400 / 3600; val m = s % 3600 / 60
    // Only the two largest units are shown. Example: 273600 s is «3 дн 4 ч» and 4000 s is «1 ч 6
    // мин». Anything under a minute, 0 included, still reads «1 мин».
    return when {
        d > 0 -> "$d дн $h ч"
        h > 0 -> "$h ч $m мин"
        else -> "${maxOf(m, 1)} мин"
    }
}

// Состояния экранов загадок (чтение и запись).
internal fun riddleNewScreenPick(pick: MutableIntState) = pick.intValue
internal fun riddleNewScreenQuestion(q: MutableState<String>) = q.value
internal fun riddleNewScreenAnswer(a: MutableState<String>) = a.value
internal fun riddleNewScreenDays(days: MutableIntState) = days.intValue
internal fun setRiddleNewScreenDays(days: MutableIntState, d: Int) { days.intValue = d }
internal fun setRiddleNewScreenBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }
internal fun riddleScreenDraft(draft: MutableState<String>) = draft.value
internal fun setRiddleScreenAsk(ask: MutableState<String?>, s: String?) { ask.value = s }
internal fun setReplyTo(replyTo: MutableIntState, pid: Int) { replyTo.intValue = pid }
internal fun setReplyText(replyText: MutableState<String>, s: String) { replyText.value = s }
internal fun getReplyText(replyText: MutableState<String>) = replyText.value

/** Загрузить загадку в d; ошибка — в err. */
internal suspend fun riddleScreenLoad(id: Int, d: MutableState<JSONObject?>, err: MutableState<String?>) {
    // On success the error is cleared. On failure only err changes, so the last loaded riddle
    // stays on screen.
    runCatching { Api.call("/api/riddles/$id") }
        .onSuccess { d.value = it; err.value = null }
        .onFailure { err.value = it.message }
}

/** Действие над загадкой: work, затем after и перезагрузка; confirm — тост об успехе. */
internal fun actOnRiddle(
    scope: CoroutineScope, ctx: Context, id: Int, d: MutableState<JSONObject?>, err: MutableState<String?>,
    confirm: String?, after: (() -> Unit)? = null, work: suspend () -> Any?,
) = act(scope, ctx, id, d, err, confirm) { work(); after?.invoke() }

/**
 * minLens is used as a minimum height in dp; the default 0 leaves the field at its natural height.
 */
@Composable
internal fun RField(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier, minLens: Int = 0) =
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth().heightIn(min = minLens.dp),
        placeholder = { Text(hint, color = haze2) },
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = paper, unfocusedTextColor = paper,
            focusedBorderColor = RGold, unfocusedBorderColor = ink2,
            focusedContainerColor = ink1, unfocusedContainerColor = ink1,
        ),
    )

/**
 * When disabled, the button turns grey and ignores taps.
 */
@Composable
internal fun RBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) = Text(
    text, Modifier.padding(top = 10.dp).clip(RoundedCornerShape(12.dp))
        .background(if (enabled) accent else ink2).clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 18.dp, vertical = 11.dp),
    color = if (enabled) Color.White else haze2, fontSize = 15.sp, fontWeight = FontWeight.Bold,
)

/**
 * A thin wrapper over Chip that passes the selected flag through.
 */
@Composable
internal fun RSmall(text: String, selected: Boolean = false, onClick: () -> Unit) = Chip(text, selected, onClick)

@Composable
internal fun RGhostBtn(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) = Text(
    text, modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, RGold.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
    color = RGold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
)

/** Пост ответа: имя, текст, отметка автора загадки; кнопки «угадал / не угадал» и «Скрыть». */
@Composable
internal fun RPost(
    p: JSONObject, authorUid: Int, win: Boolean, canMark: Boolean, canHide: Boolean,
    onMark: (Int?) -> Unit, onHide: () -> Unit,
) = Column {
    // A post by the riddle's author is tagged «· автор» and drawn in gold.
    val byAuthor = p.optInt("uid") == authorUid
    // isNull is also true for a missing key, so an unmarked post gets null here rather than
    // optInt's 0.
    val v = if (p.isNull("v")) null else p.optInt("v")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(p.str("name") + if (byAuthor) " · автор" else "", Modifier.weight(1f),
            color = if (byAuthor) RGold else paper, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The trophy takes precedence, so a winning post shows no ✅ or ✖ label.
        if (win) Text("🏆", fontSize = 14.sp)
        else if (v == 1) Text("✅ угадал", color = RGreen, fontSize = 12.sp)
        else if (v == -1) Text("✖ не угадал", color = haze, fontSize = 12.sp)
    }
    Text(p.str("body"), Modifier.padding(top = 4.dp), color = paper, fontSize = 15.sp, lineHeight = 20.sp)
    // The action row is drawn only when marking or hiding is allowed.
    if (canMark || canHide) Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A second tap on the chosen mark takes it back.
        if (canMark) {
            RSmall("✅ угадал", v == 1) { onMark(if (v == 1) null else 1) }
            RSmall("✖ не угадал", v == -1) { onMark(if (v == -1) null else -1) }
        }
        if (canHide) RSmall("Скрыть", onClick = onHide)
    }
}

/** Страница загадки: песня, вопрос, ответ, ветки ответов; автор отмечает, завершает и удаляет. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RiddleScreen(id: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = Session.me.collectAsState()
    val hub = Hub.state.collectAsState()
    val d = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val ask = remember { mutableStateOf<String?>(null) }
    val replyTo = remember { mutableIntStateOf(0) }
    val replyText = remember { mutableStateOf("") }
    // Restarts riddleScreenPoll when the riddle id or the signed-in user changes, so the riddle is
    // fetched again for the new account.
    LaunchedEffect(id, me.value?.id) { riddleScreenPoll(id, d, err) }
    Column(Modifier.fillMaxSize()) {
        TopBar("Загадка")
        // Until the first successful load, the column shows Loading with any error and skips the
        // rest.
        val r = d.value ?: return@Column Loading(err.value)
        val posts = robjs(r.optJSONArray("posts"))
        // Roots are posts whose pid is null or missing; every other post is grouped by the pid it
        // replies to.
        val roots = posts.filter { it.isNull("pid") }
        val byParent = posts.filter { !it.isNull("pid") }.groupBy { it.optInt("pid") }
        val song = r.optJSONObject("song")
        val authorUid = r.optInt("uid")
        val myUid = me.value?.id ?: 0
        // A non-zero uid is required, so a signed-out user (id 0) never counts as the author, even
        // if the riddle's uid reads 0.
        val isAuthor = myUid != 0 && myUid == authorUid
        val admin = me.value?.admin == true
        // Both times come from the same response, so whether the riddle is open follows the
        // server's clock. If either field is missing, optDouble gives NaN, the comparison is
        // false, and the riddle is treated as closed.
        val open = r.optDouble("ends_at") > r.optDouble("now")
        val winner = r.optJSONObject("winner")
        LazyColumn(contentPadding = PaddingValues(16.dp)) {
            err.value?.let { e -> item { Text(e, color = accent, fontSize = 14.sp) } }
            item {
                RiddleItem(r, winner, open, isAuthor, r, admin, roots, song, song?.optInt("id") ?: 0, scope, ctx,
                    id, hub, d, err, me, MAX_LEN, draft, ask)
            }
            // LazyColumn keys must be unique, so two root posts with the same id would break the
            // list.
            items(roots.size, key = { roots[it].optInt("id") }) {
                RiddleItem(it, roots, open, isAuthor, myUid, authorUid, winner, admin, scope, ctx, id, byParent,
                    d, err, replyTo, MAX_LEN, replyText)
            }
            // Finish and delete controls show only to the author or an admin, and only while the
            // riddle is open.
            if ((isAuthor || admin) && open) item {
                FlowRow(Modifier.padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    RiddleScreenActions(ask)
                }
            }
        }
    }
    // ask picks the dialog, either «finish» or «delete»; null or any other value shows none. Every
    // dismiss resets it to null, and delete closes the dialog before launching deleteRiddle.
    when (ask.value) {
        "finish" -> AlertDialog(onDismissRequest = { ask.value = null },
            title = { Text("Завершить загадку сейчас?") },
            text = { Text("Ответ откроется всем, новые ответы приниматься не будут.") },
            confirmButton = { FinishRiddleButton(scope, ctx, id, ask, d, err) { Text("Завершить") } },
            dismissButton = { TextButton({ ask.value = null }) { Text(Strings.cancel) } })
        "delete" -> AlertDialog(onDismissRequest = { ask.value = null },
            title = { Text("Удалить загадку?") },
            text = { Text("Загадка и все ответы пропадут.") },
            confirmButton = { TextButton({ ask.value = null; scope.launch { deleteRiddle(id, ctx) } }) { Text("Удалить") } },
            dismissButton = { TextButton({ ask.value = null }) { Text(Strings.cancel) } })
    }
}

/** Форма новой загадки; данные формы — GET /api/riddles/form. */
@Composable
fun RiddleNewScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = Session.me.collectAsState()
    val form = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val pick = remember { mutableIntStateOf(0) }
    val q = remember { mutableStateOf("") }
    val a = remember { mutableStateOf("") }
    // The form starts with pick at 0 and a duration of 3 days.
    val days = remember { mutableIntStateOf(3) }
    val busy = remember { mutableStateOf(false) }
    // Reloads the form when the account changes. A failure keeps any previous form and shows the
    // error message.
    LaunchedEffect(me.value?.id) {
        runCatching { Api.call("/api/riddles/form") }
            .onSuccess { form.value = it; err.value = null }.onFailure { err.value = it.message }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar("Новая загадка")
        // The same early return as RiddleScreen: Loading until the form arrives.
        val json = form.value ?: return@Column Loading(err.value)
        LazyColumn(contentPadding = PaddingValues(16.dp)) {
            riddleNewScreenItem(json, scope, ctx, pick, q, a, days, busy)
        }
    }
}
