/*
 * Shows three switchable rankings on one screen, each loading its own data over the network and
 * handing ready rows to one shared list layout. TopsScreen keeps the chosen mode index and shows
 * WeekChart, AiChart or VotesTop. Each of those reloads in a LaunchedEffect keyed by its filter
 * (week, genre or sort), clears the old result and error first, and maps JSON objects or Track
 * values into TopRow values. TopList draws the header, the mode's control card, a play-all button,
 * the error, loading or empty state, and the rows, highlighting the row whose id matches the track
 * in Hub.state. Tapping a live row or the play-all button calls topListPlay, which refreshes the
 * catalog and starts a Hub queue built from live rows only.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage

/**
 * Up colours upward "move" badges in WeekChart and Down colours downward ones.
 */
private val Up = Color(0xFF4ADE80)
private val Down = Color(0xFFFF6B6B)
/**
 * Mute and Mute2 alias shared theme colours for secondary text in the list.
 */
private val Mute = Haze
private val Mute2 = Haze2
/**
 * Hairline is the colour of the divider drawn under every ranked row.
 */
private val Hairline = Color.White.copy(alpha = 0.07f)

private object Icn { val Wifi = Icons.Filled.WifiOff }
/**
 * Glyph looks names up with getValue, so any name missing from this map throws
 * NoSuchElementException; only "play" is present.
 */
private val glyphs = mapOf("play" to Icons.Filled.PlayArrow)

@Composable private fun Glyph(name: String, size: Dp, tint: Color) =
    Icon(glyphs.getValue(name), null, Modifier.size(size), tint = tint)

/** Полупрозрачная «стеклянная» карточка со светлой каймой. */
private fun Modifier.glass(radius: Dp) = clip(RoundedCornerShape(radius))
    .background(Color.White.copy(alpha = 0.05f))
    .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(radius))

/**
 * Crops the image to fill a square of side size and clips its corners; the background shows while
 * the image loads or when url is null.
 */
@Composable private fun Cover(url: String?, radius: Dp, size: Dp) = AsyncImage(url, null,
    Modifier.size(size).clip(RoundedCornerShape(radius)).background(Ink2), contentScale = ContentScale.Crop)

/** Те же топы на сайте — во внешнем браузере. */
@Composable private fun TransferChip() {
    val ctx = LocalContext.current
    // runCatching keeps a failed startActivity, such as no app able to open the link, from
    // crashing the screen, and the failure is ignored. The padding before clip is outer margin and
    // the padding after clickable is the inner tap area, so the order of modifiers matters.
    Text("Топы на сайте ↗", color = Haze, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(50)).background(Ink2)
        .clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dravitix.ru/chart"))) } }
        .padding(horizontal = 14.dp, vertical = 8.dp))
}

// «Топы» — три режима в одном экране: чарт недели, рейтинг ИИ-критика
// и топ по голосам.
@Composable fun TopsScreen() {
    // Mode 0 is the weekly chart, 1 the AI rating, and any other value falls through to VotesTop;
    // rememberSaveable keeps it across configuration changes.
    val mode = rememberSaveable { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        // The 92dp end padding sits outside horizontalScroll, so the chip strip never reaches the
        // right edge; the paddings after the scroll belong to the scrolled content and move with
        // the chips.
        Row(
            Modifier.padding(end = 92.dp)
                .horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Chip("Чарт недели", mode.value == 0) { mode.value = 0 }
            Chip("Рейтинг ИИ", mode.value == 1) { mode.value = 1 }
            Chip("По голосам", mode.value == 2) { mode.value = 2 }
        }
        // Only one branch is composed at a time, so leaving a chart drops its remembered state,
        // including its saveable filter; coming back starts from the default filter and loads
        // again.
        when (mode.value) {
            0 -> WeekChart()
            1 -> AiChart()
            else -> VotesTop()
        }
    }
}

/**
 * A missing or non-array "rows" gives an empty list; an element that is not an object makes
 * getJSONObject throw JSONException.
 */
private fun JSONObject.rows(): List<JSONObject> {
    val arr = optJSONArray("rows") ?: return emptyList()
    return (0 until arr.length()).map { arr.getJSONObject(it) }
}

// ── Недельный чарт ──────────────────────────────────────────────────────────
@Composable private fun WeekChart() {
    // null means the current week and sends no parameter; a week code is sent as "?w=code".
    val week = rememberSaveable { mutableStateOf<String?>(null) }
    // json stays null while loading and after a failure; err then holds the exception message, and
    // TopList picks between spinner and error from these two.
    val json = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Each change of week restarts the effect, cancelling the previous request; clearing json and
    // err first makes TopList show the spinner instead of the old week's rows.
    LaunchedEffect(week.value) {
        json.value = null; err.value = null
        try {
            val suffix = week.value?.let { "?w=$it" } ?: ""
            json.value = Api.call("/api/charts/week$suffix")
        } catch (e: Throwable) { err.value = e.message }
    }
    val data = json.value
    // Week list for the selector chips; empty until data arrives, which hides the chip row.
    val weeks = data?.optJSONArray("weeks")?.let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }.orEmpty()
    val tops = data?.rows().orEmpty()
        .map { row ->
            val m = row.opt("move")
            val move = when {
                m == "new" -> "NEW" to Accent
                m is Number && m.toInt() > 0 -> "▲${m.toInt()}" to Up
                m is Number && m.toInt() < 0 -> "▼${-m.toInt()}" to Down
                m is Number -> "=" to Haze2
                else -> null to Haze2
            }
            // substringAfter(' ') keeps the text after the first space of plural's result, so a
            // result shaped as number, space, word leaves only the word beside the number shown in
            // score; with no space the whole string stays.
            TopRow(
                id = row.optInt("id"),
                title = row.str("title"),
                author = row.str("author"),
                cover = abs(row.str("cover")),
                live = row.optBoolean("live"),
                place = row.optInt("pos").toString(),
                move = move.first, moveColor = move.second,
                score = row.optInt("votes").toString(),
                scoreSuffix = plural(row.optInt("votes"), "голос", "голоса", "голосов")
                    .substringAfter(' '),
            )
        }
    // The formatter is remembered so it is not rebuilt on every recomposition, and prints day and
    // month only.
    val fmt = remember { SimpleDateFormat("dd.MM", Locale("ru")) }
    // An open week gets fixed text; a closed one turns from_at and made_at seconds into
    // milliseconds, e.g. 1.7e9 becomes 1.7e12. A missing field gives NaN, which toLong turns into
    // 0, the epoch start.
    val period = data?.let {
        if (it.optBoolean("live")) "Неделя ещё не закрыта — голоса за последние 7 дней"
        else {
            val from = fmt.format(Date((it.optDouble("from_at") * 1000).toLong()))
            val made = fmt.format(Date((it.optDouble("made_at") * 1000).toLong()))
            "Голоса с $from по $made. Снимок в пятницу в 20:00 — больше не меняется."
        }
    }
    // optInt gives 0 for a missing "num", and takeIf drops it so the title has no number.
    val num = data?.optInt("num")?.takeIf { it > 0 }
    TopList(
        title = num?.let { "Чарт недели $it" } ?: "Чарт недели",
        subtitle = period,
        rows = tops,
        error = err.value,
        noData = data == null,
        queue = "Чарт недели",
        emptyText = "На этой неделе ещё не голосовали",
        content = {
            if (weeks.isNotEmpty()) {
                // The chip row appears only when the server sent a week list.
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Lazy keys must be unique within the row, so every week code in the list must
                    // differ.
                    items(weeks, key = { it.str("week") }) { w ->
                        val code = w.str("week")
                        // The selected chip is the week the loaded data reports; tapping it resets
                        // to null, the current week, and tapping another loads that code.
                        val selected = code == (data?.str("week") ?: "")
                        Chip(
                            text = "${w.optInt("num")} неделя",
                            active = selected,
                            onClick = { week.value = if (selected) null else code },
                        )
                    }
                }
            }
        },
        footer = "Место — по голосам, поставленным за эти семь дней, а не за всё время: " +
            "чарт про неделю.",
    )
}

// ── Рейтинг ИИ-критика ──────────────────────────────────────────────────────
@Composable private fun AiChart() {
    // null means all genres. The name is URL-encoded with UTF-8 because it goes into a query
    // string; a space becomes "+".
    val genre = rememberSaveable { mutableStateOf<String?>(null) }
    val json = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(genre.value) {
        json.value = null; err.value = null
        try {
            val suffix = genre.value?.let { "?g=" + URLEncoder.encode(it, "UTF-8") } ?: ""
            json.value = Api.call("/api/charts/ai$suffix")
        } catch (e: Throwable) { err.value = e.message }
    }
    val data = json.value
    val genres = data?.optJSONArray("genres")?.let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }.orEmpty()
    // Ties come from the server: "share" tells how many rows hold the same "place", and neighbours
    // are compared to find where a tied run starts and ends.
    val list = data?.rows().orEmpty()
    val tops = list.mapIndexed { i, row ->
        val shared = row.optInt("share") > 1
        // Example: places 1,2,2,2,5 with share 3 on the 2s. Index 1 is first of its run and shows
        // "2"; index 2 has a 2 on both sides and shows "├"; index 3 is followed by 5 and shows
        // "└"; indexes 2 and 3 get tied = true.
        val first = i == 0 || list[i - 1].optInt("place") != row.optInt("place")
        val last = i == list.lastIndex || list[i + 1].optInt("place") != row.optInt("place")
        // Genre is appended to the author line only in the all-genres view, since a filtered list
        // shares one genre.
        val tag = if (genre.value == null && row.str("genre").isNotBlank())
            " · " + row.str("genre") else ""
        // pct defaults to -1 so a missing value shows no suffix, while 0 still gives "выше 0%".
        TopRow(
            id = row.optInt("id"),
            title = row.str("title"),
            author = row.str("author") + tag,
            cover = abs(row.str("cover")),
            live = row.optBoolean("live"),
            // При ничьей бейдж помечает связку веткой, а не номером
            place = if (shared && !first) (if (last) "└" else "├")
            else row.optInt("place").toString(),
            move = null, moveColor = Haze2,
            score = row.str("score"),
            scoreSuffix = row.optInt("pct", -1).takeIf { it >= 0 }?.let { "выше $it%" },
            tied = shared && !first,
        )
    }
    // total is 0 while loading, so the subtitle count starts from zero.
    val total = data?.optInt("total") ?: 0
    // avg is looked up by name in the loaded genre list and shown only in the filtered subtitle.
    val avg = genres.find { it.str("name") == genre.value }?.str("avg")
    TopList(
        title = genre.value?.let { "Рейтинг ИИ: $it" } ?: "Рейтинг ИИ-критика",
        subtitle = if (genre.value == null)
            "${plural(total, "разобранная песня", "разобранные песни", "разобранных песен")}. ИИ " +
                "щедрее к плотным аранжировкам — честнее смотреть свой жанр."
        else "Балл из 100. Средний балл жанра — $avg.",
        rows = tops,
        error = err.value,
        noData = data == null,
        queue = "Рейтинг ИИ" + genre.value?.let { " · $it" }.orEmpty(),
        emptyText = "Рейтинга пока нет",
        content = {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Все" clears the filter; each genre chip toggles, so tapping the selected genre
                // also returns to all genres.
                item { Chip("Все", genre.value == null) { genre.value = null } }
                items(genres, key = { it.str("name") }) { g ->
                    val name = g.str("name")
                    Chip("$name · ${g.str("avg")}",
                        active = name == genre.value) { genre.value = if (name == genre.value) null else name }
                }
            }
        },
        footer = "Балл ставит ИИ-критик: слушает запись целиком и оценивает текст, композицию, " +
            "мелодию, аранжировку, вокал, сведение и индивидуальность. Имя автора и число " +
            "голосов ему не показывают.",
    )
}

// ── Топ по голосам ──────────────────────────────────────────────────────────
@Composable private fun VotesTop() {
    // "week" or "top" is passed to Api.tracks as the sort, with up to 100 tracks.
    val sort = rememberSaveable { mutableStateOf("week") }
    val tracks = remember { mutableStateOf<List<Track>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(sort.value) {
        tracks.value = null; err.value = null
        try {
            // Any failure shows one fixed message instead of the exception text.
            tracks.value = Api.tracks(sort.value, limit = 100)
        } catch (e: Throwable) { err.value = "Нет связи. Попробуйте позже." }
    }
    // Places come from list order, i + 1, and every row is marked live, so the play-all button
    // appears as soon as the list is not empty.
    val list = tracks.value.orEmpty()
    val week = sort.value == "week"
    TopList(
        title = if (week) "Живой чарт" else "Топ всех времён",
        subtitle = if (week) "Голоса за последние 7 дней — меняется сразу"
        else "Все голоса за всё время",
        rows = list.mapIndexed { i, t ->
            TopRow(
                id = t.id, title = t.title, author = t.author, cover = t.cover, live = true,
                place = (i + 1).toString(), move = null, moveColor = Haze2,
                score = t.votes.toString(), scoreSuffix = "♥",
            )
        },
        error = err.value,
        noData = tracks.value == null,
        queue = if (week) "Живой чарт" else "Топ всех времён",
        emptyText = "За эту неделю голосов ещё нет",
        content = {
            Row(Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Only the two chips change sort, so its value is always "week" or "top".
                Chip("7 дней", week) { sort.value = "week" }
                Chip("Всё время", sort.value == "top") { sort.value = "top" }
            }
        },
        footer = null,
    )
}

// ── Общая компоновка: заголовок → контент → список ──────────────────────────
// Контент уходит единой карточкой сразу под заголовок; «Один клик — вся
// очередь» — под ней; список — на всю ширину под обоими блоками.
@Composable private fun TopList(
    title: String?,
    subtitle: String?,
    rows: List<TopRow>,
    error: String?,
    noData: Boolean,
    queue: String,
    emptyText: String,
    content: @Composable () -> Unit,
    footer: String?,
) {
    // The current Hub state is collected only while the lifecycle is active; its track id decides
    // which row is highlighted.
    val active = Hub.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val ls = rememberToTopList()
    LazyColumn(
        Modifier.fillMaxSize(),
        state = ls,
        contentPadding = PaddingValues(bottom = 20.dp),
    ) {
        // Header and control card are lazy items, so they scroll away with the list.
        item {
            Column(Modifier.padding(start = 16.dp, bottom = 4.dp)) {
                title?.let {
                    Text(it, color = Paper, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.5).sp)
                }
                subtitle?.let {
                    Text(it, color = Mute, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
        }
        // Контент режима — одной карточкой под заголовком.
        item {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .glass(20.dp)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { content() }
        }
        // Play-all appears only with loaded data and at least one live row, which keeps
        // indexOfFirst from returning -1 here; the queue starts at the first live row.
        if (!noData && rows.any { it.live }) {
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.18f))
                        .clickable { scope.topListPlay(rows, queue, rows.indexOfFirst { it.live }) }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Glyph("play", 20.dp, Color.White)
                    Text("Один клик — вся очередь", color = Color.White, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f), maxLines = 1)
                }
            }
        }
        // The site chip shows in every state, including loading and error.
        item { TransferChip() }
        when {
            // Order matters: an error shows only when there is no data, otherwise missing data
            // means loading; a loaded list can still be empty; only then are rows drawn, keyed by
            // id, so ids must not repeat.
            error != null && noData -> item {
                Column(Modifier.fillMaxWidth().padding(vertical = 70.dp, horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icn.Wifi, null, tint = Mute2, modifier = Modifier.size(40.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = Mute, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
            noData -> item {
                Box(Modifier.fillMaxWidth().padding(vertical = 80.dp),
                    contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Accent)
                }
            }
            rows.isEmpty() -> item {
                Text(emptyText, color = Mute2, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 54.dp, start = 32.dp, end = 32.dp))
            }
            else -> itemsIndexed(rows, key = { _, r -> r.id }) { i, row ->
                val isActive = active.value?.track?.id == row.id
                // Taps on rows that are not live do nothing; a live row starts the queue at its
                // own index in rows.
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 2.dp, top = 10.dp, bottom = 10.dp)
                        .clickable { if (row.live) scope.topListPlay(rows, queue, i) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 34dp width keeps places lined up across rows; trimming line height
                    // on both sides stacks place and move tightly.
                    Column(Modifier.width(34.dp).padding(end = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(row.place, color = if (isActive) Accent else Paper, fontSize = 14.sp,
                            lineHeight = 16.sp, maxLines = 1,
                            style = TextStyle(lineHeightStyle = LineHeightStyle(
                                LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)))
                        if (row.move != null) {
                            Text(row.move, color = row.moveColor, fontSize = 11.sp,
                                fontWeight = FontWeight.Bold, lineHeight = 13.sp, maxLines = 1,
                                style = TextStyle(lineHeightStyle = LineHeightStyle(
                                    LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)))
                        }
                    }
                    // Cover gets the row's cover URL, which WeekChart and AiChart pass through
                    // abs; VotesTop passes Track.cover as is.
                    Cover(row.cover, radius = 9.dp, size = 46.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 9.dp)) {
                        Text(row.title, color = if (isActive) Accent else Paper, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(row.author, color = Mute, fontSize = 11.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // Score and its optional suffix are aligned to the end so numbers line up on
                    // the right.
                    Column(Modifier.padding(horizontal = 8.dp),
                        horizontalAlignment = Alignment.End) {
                        Text(row.score, color = if (isActive) Accent else Paper, fontSize = 14.sp,
                            lineHeight = 16.sp, maxLines = 1,
                            style = TextStyle(lineHeightStyle = LineHeightStyle(
                                LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)))
                        row.scoreSuffix?.let {
                            Text(it, color = Mute2, fontSize = 11.sp, textAlign = TextAlign.End,
                                maxLines = 1)
                        }
                    }
                }
                HorizontalDivider(color = Hairline, thickness = 1.dp)
            }
        }
        // The footer shows only with rows, so it is hidden while loading, on error and when empty.
        footer?.let {
            if (rows.isNotEmpty()) {
                item {
                    Text(it, color = Mute2, fontSize = 11.sp, lineHeight = 15.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp))
                }
            }
        }
    }
}

// Очередь — живые треки топа, старт с выбранной строки.
internal fun CoroutineScope.topListPlay(rows: List<TopRow>, queue: String, startIndex: Int) = launch {
    // Обновляем каталог; ошибка не мешает запуску.
    runCatching { Library.catalog() }
    // Runs after the catalog refresh, whether or not that refresh succeeded.
    val tracks = rows.filter { it.live }.mapNotNull { Library.track(it.id) }
    val start = tracks.indexOfFirst { it.id == rows[startIndex].id }
    // The coroutine lives in the caller's scope, which rememberCoroutineScope cancels when TopList
    // leaves composition.
    if (start >= 0) Hub.playQueue(queue, tracks, start)
}
