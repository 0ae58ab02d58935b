/*
 * Builds the event screens: a list of events grouped by stage, and a detail page for one event
 * with its tracks and the user's actions. EventsScreen fetches the whole list each time the screen
 * resumes, and each row opens the detail page through Nav. EventScreen keeps the loaded event, the
 * error text and the submit-panel flag in MutableState holders. It passes these holders to
 * loadEvent and to the EventItemContent helpers, so that any action can reload the page.
 * Countdowns, stage labels and covers come from the shared helpers at the top of the file.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/** Ивенты: список (сейчас — submit/vote, скоро, прошедшие) и страница ивента. */

internal val Gold = Color(0xFFFDE047)
/**
 * Left-to-right violet-to-yellow gradient that is used as a text brush for the countdown lines in
 * EventRow and EventScreen.
 */
internal val EvSpectrum = Brush.horizontalGradient(listOf(
    Color(0xFF7C3AED), Color(0xFFEC4899), Color(0xFFFB923C), Color(0xFFFDE047)))

/**
 * Maps server stage codes to short Russian labels for StageChip; a code missing from this map is
 * shown raw.
 */
private val STAGE = mapOf("soon" to "скоро", "submit" to "приём песен",
                          "vote" to "голосование", "done" to "итоги")

/**
 * Takes a timestamp in seconds, possibly fractional, and multiplies it by 1000 to get the epoch
 * milliseconds that Date needs. A NaN from a missing field becomes 0 after toLong, so it formats
 * as the epoch start.
 */
internal fun fmtDt(ts: Double): String =
    SimpleDateFormat("d MMMM, HH:mm", Locale("ru")).format(Date((ts * 1000).toLong()))

/** Сколько осталось до даты: строкой вида «3 дн 4 ч» / «12 мин» */
internal fun leftTxt(ts: Double, now: Double): String {
    // Negative gaps are clamped to zero, so a past deadline still yields a string instead of a
    // negative count.
    val s = maxOf((ts - now).toLong(), 0)
    // Example: 273600 s gives d = 3, h = 14400 / 3600 = 4 and m = 0, so the result is "3 дн 4 ч";
    // minutes appear only when there are no whole days.
    val d = s / 86400; val h = s % 86400 / 3600; val m = s % 3600 / 60
    return when {
        d > 0 -> "$d дн $h ч"
        // Under one hour only minutes are shown, and 0 is raised to 1, so 30 s or an elapsed
        // deadline both read "1 мин".
        h > 0 -> "$h ч $m мин"
        else  -> "${m.coerceAtLeast(1)} мин"
    }
}

/**
 * Chooses which timestamp field to describe from the stage; "done" and any unknown stage both use
 * vote_until.
 */
private fun stageLine(e: JSONObject, now: Double): String = when (e.str("stage")) {
    "soon" -> "Приём песен с ${fmtDt(e.optDouble("submit_from"))}"
    "submit" -> "Приём песен до ${fmtDt(e.optDouble("submit_until"))}"
    "vote" -> "Голосование до ${fmtDt(e.optDouble("vote_until"))}"
    else -> "Завершён ${fmtDt(e.optDouble("vote_until"))}"
}

/**
 * Prefers the Track already known to Library for this id. Otherwise it builds one from the event
 * JSON, with cover and src made absolute and a NaN duration replaced by 0.0.
 */
private fun trackOf(o: JSONObject) = Library.track(o.optInt("id")) ?: Track(
    o.optInt("id"), o.str("title"), o.str("author"),
    o.str("handle"), o.str("cover").abs(), o.str("src").abs(),
    o.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it },
    null, o.str("genre"), "", 0, false)

/**
 * With size null the cover fills the width as a square; otherwise it is a fixed square. The big
 * flag only enlarges the corner radius and the placeholder emoji.
 */
@Composable
internal fun EvCover(s: String, size: Dp?, big: Boolean = false) {
    val shape = RoundedCornerShape(if (big) 22.dp else 12.dp)
    val base = if (size != null) Modifier.size(size) else Modifier.fillMaxWidth().aspectRatio(1f)
    val m = base.clip(shape)
    // A blank cover string shows the gradient placeholder instead of starting an image load.
    if (s.isNotBlank()) AsyncImage(
        model = s.abs(), contentDescription = "Обложка ивента",
        modifier = m.background(Ink2), contentScale = ContentScale.Crop)
    else Box(m.background(Brush.linearGradient(listOf(Color(0xFF3B1466), Color(0xFF7C1D5A)))),
        contentAlignment = Alignment.Center) {
        Text("🎪", fontSize = if (big) 96.sp else 30.sp)
    }
}

@Composable
internal fun StageChip(s: String) {
    // Only "done" switches to the muted colours; every other stage, known or not, is drawn in
    // gold.
    val done = s == "done"
    Text((STAGE[s] ?: s).uppercase(), Modifier
        .clip(RoundedCornerShape(50))
        .border(1.dp, (if (done) Haze2 else Gold).copy(0.6f), RoundedCornerShape(50))
        .padding(horizontal = 10.dp, vertical = 3.dp),
        color = if (done) Haze else Gold, fontSize = 11.sp,
        fontWeight = FontWeight.Bold, fontFamily = Mono, letterSpacing = 1.5.sp)
}

/**
 * Appends path to a fixed site base and hands it to whatever activity handles ACTION_VIEW.
 */
internal fun openSite(ctx: Context, path: String) = ctx.startActivity(
    Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example" + path)))

@Composable
fun EventsScreen() {
    val ctx = LocalContext.current
    // null means nothing has loaded yet; the screen shows a spinner or an error only while this is
    // null.
    var list by remember { mutableStateOf<List<JSONObject>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        // Re-fetches the list every time the screen reaches RESUMED, so returning from an event
        // page refreshes stages and counts.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A successful fetch replaces the list and clears the error.
            try { list = Api.call("/api/events").optJSONArray("events").objs(); err = null }
            catch (e: Throwable) { if (list == null) err = e.message }
        }
    }
    // Device time in seconds, read again on each recomposition, so the row countdowns follow the
    // device clock rather than the server's.
    val d = System.currentTimeMillis() / 1000.0
    val events = list
    val state = rememberToTopList()
    LazyColumn(Modifier.fillMaxSize(), state,
        contentPadding = PaddingValues(bottom = 20.dp)) {

        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Ивенты сайта", Modifier.weight(1f), color = Paper,
                    fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Chip("Все ивенты ↗", false) { openSite(ctx, "/app/events") }
            }
        }

        // Before the first load, the error or the loading indicator is the only item, and the
        // builder returns early.
        if (events == null) { item { err?.let { Err(it) } ?: Loading() }; return@LazyColumn }
        // "submit" and "vote" share the first group. Events with any stage outside the four known
        // codes are filtered out of every group.
        val act = events.filter { it.str("stage") in setOf("submit", "vote") }
        val soon = events.filter { it.str("stage") == "soon" }
        val done = events.filter { it.str("stage") == "done" }
        // The empty notice appears only when the server returned no events at all, not when every
        // group happens to be empty.
        if (events.isEmpty()) item { Empty(Ico.spark, "Событий пока нет", "Загляните позже") }
        listOf("Идут сейчас" to act, "Скоро" to soon, "Прошедшие" to done).forEach { (t, rows) ->
            if (rows.isNotEmpty()) {
                item { Section(t) }
                // Rows are keyed by event id, so the lazy list keeps item state when the list is
                // refreshed.
                items(rows, key = { it.optInt("id") }) {
                    EventRow(it, d)
                }
            }
            // The riddles placeholder is added after the first group on every pass, even when that
            // group has no rows.
            if (t == "Идут сейчас")
                item(key = "riddles") {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Text("РОЗЫГРЫШИ", color = Accent, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold, fontFamily = Mono,
                            letterSpacing = 2.sp)
                    }
                    Empty(Ico.bolt, "Розыгрышей пока нет", "Следите за анонсами")
                }
        }
    }
}

@Composable
internal fun EventRow(e: JSONObject, d: Double) {
    val s = e.str("stage")
    // optInt gives 0 when entries is absent, so the count line then reads as zero songs.
    val n = e.optInt("entries")
    Row(Modifier
        .padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(if (s == "done") Ink1 else Accent.copy(0.07f))
        .border(1.dp, if (s == "done") Ink2 else Accent.copy(0.35f), RoundedCornerShape(16.dp))
        .clickable { Nav.open(Screen.Event(e.optInt("id"))) }
        .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        EvCover(e.str("cover"), 72.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            StageChip(s)
            Text(e.str("title"), Modifier.padding(top = 5.dp), color = Paper, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 2)
            // Upcoming events omit the song count, because submissions have not opened yet.
            Text(stageLine(e, d) +
                if (s == "soon") "" else " · ${n.plural("песня","песни","песен")}",
                color = Haze, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            // A countdown exists only while submissions or voting are open; for other stages until
            // stays 0 and the line is hidden.
            val until = when (s) { "submit" -> e.optDouble("submit_until")
                "vote" -> e.optDouble("vote_until"); else -> 0.0 }
            if (until > 0)
                Text("осталось ${leftTxt(until, d)}", fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, style = TextStyle(brush = EvSpectrum),
                    modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * Loads one event into the given holders. On failure it sets only the error and leaves any earlier
 * data in place, and EventScreen shows that error only while data is still null.
 */
internal suspend fun loadEvent(id: Int, dataState: MutableState<JSONObject?>, errState: MutableState<String?>) {
var data by dataState
var err by errState
    runCatching {
        val e = Api.call("/api/events/$id")
        // Без заголовка — дополняем полями из общего списка ивентов.
        if (!e.has("title")) {
            // A failed list fetch is swallowed here, and the bare event is still returned.
            val all = runCatching { Api.call("/api/events") }.getOrNull()
            val ev = all?.optJSONArray("events").objs().firstOrNull { it.optInt("id") == id }
            if (ev != null) {
                for (k in listOf("title", "cover", "submit_from", "submit_until", "vote_until"))
                    e.put(k, ev.opt(k))
                e.put("published", true); e.put("now", System.currentTimeMillis() / 1000.0)
            }
        }
        e
    }.onSuccess { data = it; err = null }
        .onFailure { err = it.message }
}

/** Действие на странице ивента: тост об успехе и перезагрузка, ошибка — тостом. */
internal fun eventScreenAct(scope: CoroutineScope, ctx: Context, id: Int, data: MutableState<JSONObject?>,
                            err: MutableState<String?>, ok: String? = null, b: suspend () -> Unit) = scope.launch {
    runCatching { b() }
        .onSuccess {
            if (ok != null) Toast.makeText(ctx, ok, Toast.LENGTH_SHORT).show()
            loadEvent(id, data, err)
        }
        .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
}

/** Подать свою песню в ивент. */
internal suspend fun eventSubmit(id: Int, tid: Int) = PostEntryAction(id, JSONObject().put("id", tid)).run()

/** Забрать песню из ивента (заявка — по id песни). */
internal suspend fun eventWithdraw(id: Int, tid: Int) = DeleteEntryCall(id, JSONObject().put("id", tid)).run()

/** Тап по обложке песни ивента — её страница. */
internal class EventScreenImageClick(private val tid: Int) : () -> Unit {
    override fun invoke() = Nav.song(tid)
}

/** Тап по автору песни ивента — его страница. */
internal class EventScreenAuthorClick(private val e: JSONObject) : () -> Unit {
    override fun invoke() = Nav.author(e.str("handle"))
}

@Composable
fun EventScreen(id: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The session user is collected as state, so logging in or out recomposes the page and changes
    // the load key below.
    val meState = Session.me.collectAsState()
    val me by meState
    val dataState = remember { mutableStateOf<JSONObject?>(null) }
    var data by dataState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    // The submit-panel flag is held as a MutableState so that it can be passed to
    // EventItemContent, which can read and reset it.
    val pickState = remember { mutableStateOf(false) }
    var submitOpen by pickState
    suspend fun load() = loadEvent(id, dataState, errState)
    // Does the same job as eventScreenAct, bound to this screen's scope, context and holders.
    fun act(ok: String?, b: suspend () -> Unit) = scope.launch {
        runCatching { b() }
            .onSuccess {
                if (ok != null) Toast.makeText(ctx, ok, Toast.LENGTH_SHORT).show()
                load()
            }
            .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
    }
    // Reloads when the event id changes or the signed-in user changes, because the me block with
    // votes and own tracks is per user.
    LaunchedEffect(id, me?.id) { load() }
    // The seed is fixed per event id for as long as the screen stays composed, so the shuffled
    // vote order does not jump on recomposition or after an action reloads the data.
    val seed = remember(id) { (Math.random() * 1e9).toLong() }

    Column(Modifier.fillMaxSize().background(Ink)) {
        TopBar("Ивент")
        val e = data
        if (e == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                // An error replaces the spinner only while no data has been loaded.
                if (err != null) Text(err ?: "", color = Haze) else CircularProgressIndicator(color = Accent)
            }
            return@Column
        }
        val stage = e.str("stage")
        // Countdowns on this page use the server's now from the payload, or device time when
        // loadEvent filled it in. A missing value is NaN, which toLong turns into 0, so the
        // countdown reads "1 мин".
        val now = e.optDouble("now")
        val mine = e.optJSONObject("me")
        // Turns the vote array into a set of track ids; a missing me block or array gives an empty
        // set.
        val voted = mine?.optJSONArray("votes").let { a ->
            (0 until (a?.length() ?: 0)).map { a!!.optInt(it) }.toSet() }
        val own = mine?.optJSONArray("own").let { a ->
            (0 until (a?.length() ?: 0)).map { a!!.optInt(it) }.toSet() }
        // When the server does not send a per-user vote limit, 3 is used.
        val perUser = e.optInt("votes_per_user", 3)
        var tracks = e.optJSONArray("tracks").objs()
        // После закрытия — по призовым местам, дальше по голосам;
        // во время голосования — в перемешанном порядке.
        if (e.optBoolean("closed"))
            // Tracks with a place come first, ordered by place; a place of 0 or a missing place
            // counts as 999. Ties are broken by more votes first. Example: places 2, 0, 1 sort as
            // 1, 2, then the unplaced track.
            tracks = tracks.sortedWith(compareBy<JSONObject> {
                val p = it.optInt("place", 999); if (p != 0) p else 999
            }.thenBy { -it.optDouble("votes", 0.0) })
        else if (stage == "vote") tracks = tracks.shuffled(Random(seed))
        // The playback queue skips tracks marked gone, yet the list below still shows them.
        val queue = tracks.filter { !it.optBoolean("gone") }.map { trackOf(it) }

        LazyColumn(Modifier.fillMaxSize(), contentPadding =
            PaddingValues(16.dp, 4.dp, 16.dp, 24.dp)) {
            item {
                // When published is missing it reads as false, so the draft notice is shown.
                if (!e.optBoolean("published"))
                    Card { Text("Черновик: ссылка видна только вашему аккаунту, " +
                        "на сайте это событие ещё не опубликовано.", color = Haze, fontSize = 13.sp) }
                // Обложка + заголовок
                Row(verticalAlignment = Alignment.CenterVertically) {
                    EvCover(e.str("cover"), 104.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        StageChip(stage); Spacer(Modifier.height(6.dp))
                        Text(e.str("title"), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        val who = e.str("organizer").ifBlank { e.str("author") }
                        if (who.isNotBlank())
                            Text("от $who", color = Haze, fontSize = 12.sp,
                                modifier = Modifier.padding(top = 2.dp))
                    }
                }
                val until = when (stage) { "submit" -> e.optDouble("submit_until")
                    "vote" -> e.optDouble("vote_until"); else -> 0.0 }
                // Before submissions open, the countdown targets submit_from and is labelled as a
                // start time.
                val starts = if (stage == "soon") e.optDouble("submit_from") else 0.0
                if (until > 0 || starts > 0)
                    Text((if (until > 0) "осталось ${leftTxt(until, now)}" else
                        "старт через ${leftTxt(starts, now)}"), fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, style = TextStyle(brush = EvSpectrum),
                        modifier = Modifier.padding(top = 8.dp))
            }

            val body = e.str("body").trim()
            if (body.isNotBlank())
                item { Card { Text(body, lineHeight = 20.sp) } }

            if (stage == "submit" || stage == "soon")
                item {
                    Card(Modifier.padding(top = 10.dp)) {
                        Column {
                            // The count shown is the size of the own set from the user's me block.
                            Text(if (me == null) "Войдите, чтобы отправить песню"
                                else "Ваших песен в ивенте: ${own.size}", color = Haze, fontSize = 13.sp)
                            // The link shows only for a signed-in user during submission, and it
                            // disappears once the panel is open.
                            if (me != null && stage == "submit" && !submitOpen)
                                Text("Отправить песню", Modifier.padding(top = 8.dp)
                                    .clickable { submitOpen = true },
                                    color = Accent, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            item { EventItemContent(mine, e, stage, meState, scope, ctx, id, dataState, errState, own, pickState) }

            item(key = "mixes") {
                Text("МИКСЫ", color = Haze2, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, fontFamily = Mono,
                    letterSpacing = 2.sp, modifier = Modifier.padding(top = 18.dp, bottom = 6.dp))
            }
            item { EventMixesItem(id) }

            item {
                if (e.optBoolean("closed")) {
                    // Counts the user's tracks in the closed event; with no user the id is null
                    // and never equals optInt, so the count is 0.
                    val own = tracks.count { it.optInt("user_id") == me?.id }
                    Card(Modifier.padding(top = 10.dp)) {
                        Column {
                            Text("СВОДКА", color = Haze2, fontSize = 10.sp,
                                fontWeight = FontWeight.Bold, fontFamily = Mono,
                                letterSpacing = 1.5.sp)
                            Row(Modifier.padding(top = 8.dp)) {
                                // Each stat pair renders as a value over its caption. Whole vote
                                // totals print without decimals, and others get one decimal in
                                // Russian format, so 12.5 becomes "12,5".
                                listOf(e.optInt("voters_count") to "голосов",
                                    e.optDouble("votes_total").let { v ->
                                        if (v == Math.floor(v)) "${v.toInt()}" else String.format(
                                            Locale("ru"), "%.1f", v) } to "баллов",
                                    tracks.size to "в рейтинге",
                                    own to "ваш ивент").forEach { (v, l) ->
                                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text("$v", color = Gold, fontFamily = Mono,
                                            fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                                        Text(l, color = Haze2, fontFamily = Mono, fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                }
                when (stage) {
                    "vote" -> Text("ПОДДЕРЖИТЕ ТРЕКИ ЧЕСТНЫМ ГОЛОСОМ · ${voted.size}/$perUser",
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = Mono,
                        letterSpacing = 2.2.sp, modifier = Modifier.padding(top = 18.dp, bottom = 10.dp))
                    "done" -> Text("ИТОГИ ГОЛОСОВАНИЯ",
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = Mono,
                        letterSpacing = 2.2.sp, modifier = Modifier.padding(top = 18.dp, bottom = 10.dp))
                }
            }

            // EventItemContent returns a row renderer. It is built once per composition and then
            // called for each index with the lazy item scope as receiver.
            val row = EventItemContent(tracks, e, stage, voted, own, scope, ctx, id, queue, meState, dataState, errState)
            // Rows are keyed by track id, so a reorder after a reload moves items instead of
            // recreating them.
            items(tracks.size, key = { tracks[it].optInt("id") }) { row(this, it) }

            item {
                Text("Открыть ивент на сайте ↗", Modifier.padding(top = 16.dp)
                    .clickable { openSite(ctx, "/app/events/$id") },
                    color = Accent, fontSize = 13.sp)
            }
        }
    }
}

/**
 * The number keeps one decimal when it is fractional. The word is chosen for the truncated
 * integer, and only the text after the first space of plural's result is kept. Example: 2.5 gives
 * "2,5" followed by the word chosen for 2.
 */
internal fun fmtVotes(v: Double): String =
    (if (v == Math.floor(v)) "${v.toInt()}" else String.format(Locale("ru"), "%.1f", v)) +
        " " + v.toInt().plural("голос", "голоса", "голосов").substringAfter(' ')

/** Иконки пустых состояний ивентов. */
internal object Ico {
    // Each access returns the Material AutoAwesome vector; nothing is cached here.
    val spark: ImageVector get() = Icons.Filled.AutoAwesome
    val bolt: ImageVector get() = Icons.Filled.Bolt
}

/** Пустой список: иконка, заголовок и подсказка. */
@Composable
internal fun Empty(icon: ImageVector, title: String, sub: String) =
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon has no content description, because the title text beside it carries the
        // meaning.
        Icon(icon, null, tint = Haze2, modifier = Modifier.size(36.dp))
        Text(title, Modifier.padding(top = 8.dp), color = Paper, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(sub, Modifier.padding(top = 2.dp), color = Haze, fontSize = 13.sp)
    }

/** Ошибка загрузки — текстом вместо списка. */
@Composable
internal fun Err(msg: String) = Loading(msg)
