/*
 * Renders one battle as a Compose screen and adds a few small string helpers for feed and wall
 * code. BattleScreen fetches the battle JSON with Api.battle(id) and keeps it in remembered
 * holders for data, error, song-pick list and quit prompt. It passes these holders to child
 * composables so they can read and replace the screen state. act() runs a suspend action, shows a
 * toast and reloads, while LaunchedEffect reloads whenever the battle id or the signed-in user id
 * changes. LikerStrip draws overlapping initial avatars coloured by avatarHue.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.ui.graphics.Color
import ru.dravitix.app.auth.Account
import ru.dravitix.app.auth.Session
import ru.dravitix.app.auth.accountList
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

/**
 * Translucent variants of the theme colours: TkMark uses them for lit and dim bars, and LikerStrip
 * uses HazeFaint for its caption.
 */
private val Accent2 = accent.copy(alpha = 0.85f)
private val HazeFaint = haze2.copy(alpha = 0.6f)

/** Оттенок аватара (0…360) — от уникального ключа аккаунта и его состояния. */
private fun avatarHue(uniq: String, state: Int): Float = ((uniq.hashCode() + state * 47) and 0x7fffffff) % 360f
/**
 * Only the hue varies between accounts. avatarHue masks off the sign bit, so a negative hashCode
 * still lands in 0..359; for example, hash -1 with state 0 gives 2147483647 % 360 = 127.
 */
private fun avatarBg(hue: Float) = Color.hsv(hue, 0.45f, 0.55f)

// The track the library knows by id; otherwise one built from the side's JSON.
private fun trackOf(o: JSONObject): Track = Library.track(o.optInt("id")) ?: Track(
    o.optInt("id"), o.str("title"), o.str("author"), o.str("handle"), abs(o.str("cover")), abs(o.str("src")),
    o.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it }, null, o.str("genre"), "", 0, false)

/** Тон-эквалайзер: три полоски, яркие при on. */
@Composable
private fun TkMark(on: Boolean, size: Int) {
    // Lit bars use the stronger accent colour and unlit bars the faint haze colour.
    val c = if (on) Accent2 else HazeFaint
    // Bar heights are percentages of the row height, parsed below: lit is a falling 100/75/50,
    // unlit is 31.25/100/68.75.
    val h1 = if (on) "100%" else "31.25%"
    val h2 = if (on) "75%" else "100%"
    val h3 = if (on) "50%" else "68.75%"
    // The gap and the bar width are both size/5 dp by integer division. For size 10 that is 2dp
    // bars with 2dp gaps, which fills 10dp of the size+1 wide row.
    val weight = androidx.compose.foundation.layout.Arrangement.spacedBy((size / 5).dp)
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = weight,
        modifier = Modifier.size((size + 1).dp, size.dp)) {
        listOf(h1, h2, h3).forEach {
            // Strips the "%" and divides by 100 to get the height fraction, so "31.25%" becomes
            // 0.3125 of the row.
            Box(Modifier.width((size / 5).dp)
                .fillMaxHeight(it.removeSuffix("%").toFloat() / 100f)
                .background(c))
        }
    }
}

/* ===================== лайки стены · реакции ===================== */

/** Кто поставил лайк/реакцию в цвете аватара + подпись «и ещё N».
 *  Показывает пачку первых, остальное в конце числом. */
@Composable
fun LikerStrip(who: List<Account>, total: Int, modifier: Modifier = Modifier,
               onClick: (() -> Unit)? = null) {
    // Counts people in total who have no avatar shown, clamped at zero. With 3 avatars and total
    // 10 the caption reads «и ещё 7».
    val rest = (total - who.size).coerceAtLeast(0)
    // Draws nothing when there are no avatars and no extra count.
    if (who.isEmpty() && rest == 0) return
    // Clips before clickable so the touch ripple follows the rounded shape; without onClick the
    // strip is not clickable.
    val mod = if (onClick != null) modifier.clip(RoundedCornerShape(7.dp)).clickable { onClick() }
              else modifier
    Row(mod.padding(start = 4.dp, top = 1.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each avatar shifts 4dp further left per index so the circles overlap, and the Ink1
        // border separates them visually.
        who.forEachIndexed { i, a ->
            Box(Modifier.offset(x = (-4 * i).dp).size(18.dp).clip(CircleShape)
                .background(avatarBg(avatarHue(a.uniq, state = a.state)))
                .border(1.5.dp, Ink1, CircleShape),
                contentAlignment = Alignment.Center) {
                // Shows the first character of the handle after dropping a leading "@",
                // uppercased; an empty handle gives an empty circle.
                Text(a.handle.removePrefix("@").trim().take(1).uppercase(), color = Paper,
                    fontSize = 8.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Shifts the caption by the same total overlap so it sits right after the last avatar; it
        // is empty text when rest is 0.
        Text(
            text = if (rest > 0) "и ещё $rest" else "",
            color = HazeFaint,
            fontSize = 10.sp,
            modifier = Modifier.offset(x = (-4 * who.size).dp),
        )
    }
}

/** Плашка «кто лайкнул» — лайкеры + «и ещё N». */
@Composable
fun LikerChips(w: JSONObject) {
    // Likers come from the "lkw" array and the full count from "lw".
    val waLikers = accountList(w.optJSONArray("lkw"))
    val waLikes = w.optInt("lw")
    // Hides the strip when there are no likers and no positive count.
    if (waLikers.isEmpty() && waLikes <= 0) return
    LikerStrip(waLikers, waLikes, Modifier.padding(top = 5.dp))
}

/* ===================== батл ===================== */

/** Экран батла: загрузка, стороны, комментарии, диалоги выхода и выбора песни. */
@Composable
fun BattleScreen(id: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val meState = Session.me.collectAsState()
    val me by meState
    // The holders themselves, not just the delegated values, are kept so child composables can
    // write to data, err, acceptPick and askQuit.
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val acceptPickState = remember { mutableStateOf<List<JSONObject>?>(null) }
    var acceptPick by acceptPickState
    val askQuitState = remember { mutableStateOf(false) }
    var askQuit by askQuitState

    // On success replaces data and clears err. On failure the previous data stays and only err
    // changes, so the error text is visible only before the first successful load.
    suspend fun load() {
        try {
            data = Api.battle(id).get()
            err = null
        } catch (e: Exception) {
            err = e.message ?: "Ошибка"
        }
    }

    // Runs block in the screen's scope. Only after it succeeds does it show the ok toast and
    // reload, so the screen reflects the server's new state.
    fun act(ok: String, block: suspend () -> Unit): Job = scope.launch {
        try {
            block()
            Toast.makeText(ctx, ok, Toast.LENGTH_SHORT).show()
            load()
        } catch (e: Exception) {
            // Cancellation, for example when leaving the screen, is rethrown so it ends the
            // coroutine instead of showing an error toast.
            if (e is CancellationException) throw e
            Toast.makeText(ctx, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
        }
    }

    // Refetches when the battle id or the signed-in user changes, since the payload carries a
    // per-viewer "me" object.
    LaunchedEffect(id, me?.id) { load() }

    Column(Modifier.fillMaxSize().background(Ink)) {
        TopBar("Батл #$id")
        val d = data
        // Until data arrives it shows the error text if a load failed, otherwise a spinner.
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (err != null) Text(err ?: "", color = Haze)
                else CircularProgressIndicator(color = Accent)
            }
        } else {
            val battle = d.getJSONObject("battle")
            val mine = battle.optJSONObject("me")
            val sideA = battle.optJSONObject("a")
            val sideB = battle.optJSONObject("b")
            // Missing sides are skipped, so tracks has zero to two entries.
            val sides = listOfNotNull(sideA, sideB)
            // у стороны может быть своя громкость «ln» — она заменяет трековую
            val tracks = sides.map { s ->
                val t = trackOf(s)
                // optDouble returns NaN for a missing key, so NaN means keep the track's own loudness.
                s.optDouble("ln").takeUnless { it.isNaN() }?.let { t.copy(loudness = it) } ?: t
            }
            val comments = d.optJSONArray("comments").list()

            // The confirm button receives the scope and the quit, data and error holders it needs
            // to act on leaving.
            if (askQuit) {
                AlertDialog(
                    onDismissRequest = { askQuit = false },
                    confirmButton = {
                        BattleLeaveButton(scope, ctx, id, askQuitState, dataState, errState) { Text("Выйти") }
                    },
                    dismissButton = {
                        TextButton({ askQuit = false }) { Text("Отмена") }
                    },
                    title = { Text("Выйти из батла?") },
                    text = { Text("Батл будет завершён.") },
                    containerColor = Ink1,
                )
            }

            // Items appear in this order: an optional note, the sides, an optional cmp label, a
            // vote section (only when side b exists and the battle is live), the status, then the
            // votes heading and comments.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                if (str(battle, "note").isNotBlank()) item { BattleNote(battle) }
                item { BattleScreenItemContent(sideA, sideB, battle, mine, scope, ctx, id, tracks, sides, dataState, errState) }
                if (str(battle, "cmp").isNotBlank()) item { BattleCmpLabel(battle) }
                // Only the "active" and "done" statuses show voting and the votes list.
                val live = str(battle, "status") in setOf("active", "done")
                if (sideB != null && live) item { BattleVoteSection(battle, mine, scope, ctx, id, dataState, errState) }
                item { BattleStatusItem(battle, sideA, sideB, mine, meState, scope, ctx, id, dataState, acceptPickState, errState, askQuitState) }
                if (live) {
                    item { Text("Голоса", color = Paper, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp)) }
                    // Voters and the two authors explain themselves; others are asked to vote first.
                    if (mine != null && (str(mine, "vote").isNotBlank() || mine.optBoolean("participant"))) {
                        item { BattleItemContent(mine, scope, ctx, id, dataState, errState) }
                    } else if (me != null && str(battle, "status") == "active") {
                        item { Text("Выберите трек, чтобы проголосовать", color = Haze2, fontSize = 13.sp) }
                    }
                    if (comments.isEmpty()) item { Text("Пока нет голосов", color = Haze2, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                }
                // LazyColumn keys must be unique, so each comment's "id" must differ within the
                // list.
                items(comments.size, key = { comments[it].optInt("id") }) { i -> battleItem(sideA, sideB, this, i, comments) }
            }
        }
    }

    // The picker is drawn outside the data branch. Null means closed, and an empty list means the
    // dialog explains that no song qualifies.
    val list = acceptPick
    if (list != null) {
        AlertDialog(
            onDismissRequest = { acceptPick = null },
            confirmButton = {
                TextButton({ acceptPick = null }) { Text("Закрыть") }
            },
            title = { Text("Выбери песню") },
            text = {
                if (list.isEmpty()) {
                    Text("Нужна своя песня в общем доступе с загруженным файлом.", color = Haze)
                } else {
                    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                        list.forEachIndexed { i, o ->
                            val warn = o.optJSONArray("warn")
                            // When "warn" is absent the range is empty, so warn!! is never
                            // evaluated.
                            val warns = (0 until (warn?.length() ?: 0)).map { warn!!.getString(it) }
                            Column(Modifier.fillMaxWidth().clickable {
                                // Closes the dialog before launching the accept action, so the
                                // picker does not stay open while the request runs.
                                acceptPick = null
                                act("Батл начался — неделя голосов") { acceptBattle(id, o) }
                            }.padding(vertical = 9.dp)) {
                                Text(str(o, "title"), color = Paper, fontSize = 15.sp)
                                if (str(o, "fit").isNotBlank()) {
                                    // Only the first entry gets the «closest to the challenge»
                                    // prefix before its fit text.
                                    Text((if (i == 0) "Ближе всего к вызову: " else "") + str(o, "fit"),
                                        color = Haze2, fontSize = 12.sp)
                                }
                                if (warns.isNotEmpty()) {
                                    Text("⚠ В звуке: " + warns.joinToString("; "),
                                        color = TkOff, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            },
            containerColor = Ink1,
        )
    }
}

/**
 * Thin alias that reads a key through str.
 */
fun prefsStr(obj: JSONObject, key: String) = str(obj, key)
/**
 * Returns the part before the first comma, or fallback for null. "a,b" gives "a", and "" gives ""
 * because split yields one empty piece.
 */
fun firstOr(v: String?, fallback: String) = v?.split(",")?.firstOrNull() ?: fallback

/** Раздел ленты: порядок и включённость хранятся строкой id через запятую. */
data class FeedSec(val id: String)

/**
 * Returns the sections in display order with an enabled flag for each; a blank saved string means
 * defaults in order, all enabled.
 */
fun orderFrom(saved: String?, defaults: List<FeedSec>): Pair<List<FeedSec>, List<Boolean>> {
    if (saved.isNullOrBlank()) return defaults to defaults.map { true }
    val ids = saved.split(",")
    /**
     * Saved ids come first in saved order, unknown ids are dropped, and defaults missing from
     * saved are appended disabled. Defaults [a,b,c] with saved "c,a" give [c,a,b] with
     * [true,true,false].
     */
    val ordered = ids.filter { id -> defaults.any { it.id == id } }
        .map { id -> defaults.first { it.id == id } } +
        defaults.filter { it.id !in ids }
    return ordered to ordered.map { it.id in ids }
}

/**
 * Checks run in priority order: a repost with a body wins, then any th or typ value or a battle or
 * tune kind makes a card, then a positive numeric param, else reply.
 */
fun rewallMode(kind: String?, body: String, th: String?, typ: String?, param: String?): String {
    if (kind == "repost" && body.isNotEmpty()) return "repost"
    if (!th.isNullOrEmpty() || !typ.isNullOrEmpty() || kind == "battle" || kind == "tune") return "card"
    // Pipes are removed before parsing, so "|0.5|" reads as 0.5 and yields "card".
    val vol = param?.replace("|", "")?.toFloatOrNull()
    if (vol != null && vol > 0f) return "card"
    return "reply"
}

/**
 * For typ "2" the minutes come from param with pipes removed. For typ starting with "1" every
 * digit of typ is kept, including that 1, so "1:5" gives 15. Any other typ gives null.
 */
fun dropMinutes(typ: String?, param: String?): Int? {
    if (typ == "2") return param?.replace("|", "")?.toIntOrNull()
    return typ?.takeIf { it.startsWith("1") }?.filter { it.isDigit() }?.toIntOrNull()
}

fun postedAgo(iso: String): String {
    // An unparsable timestamp gives an empty string.
    val then = runCatching { java.time.Instant.parse(iso) }.getOrNull()?.epochSecond ?: return ""
    // Future timestamps clamp to zero and read as «0 мин назад».
    val d = (System.currentTimeMillis() / 1000 - then).coerceAtLeast(0)
    // Integer division truncates: 7199 s gives 1 ч, and 90000 s gives 1 дн.
    return when {
        d < 3600 -> "опубликовано ${d / 60} мин назад"
        d < 86400 -> "опубликовано ${d / 3600} ч назад"
        else -> "опубликовано ${d / 86400} дн назад"
    }
}
