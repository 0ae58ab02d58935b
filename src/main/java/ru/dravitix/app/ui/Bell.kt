/*
 * Keeps the notification-bell counters in one shared state flow and draws both the bell button and
 * the notifications screen from it. Bell.from fills the state from an auth response. Bell.update
 * changes it locally, and Bell.put writes markers such as news_seen or fans_hidden to
 * /api/me/prefs, so most actions change the local state first and then send the matching marker.
 * BellButton only reads the total. BellScreen loads fan reactions, new songs and news once on
 * entry, clears the matching counters, and lets the user hide sections or mark everything read.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import kotlinx.coroutines.launch
import org.json.JSONArray

object Bell {
    /**
     * The mutable flow stays private; callers see the read-only state and change it only through
     * from, update and weekSeen.
     */
    private val _state = MutableStateFlow(BellState())
    val state: StateFlow<BellState> = _state

    /**
     * Replaces the whole state instead of merging, so a null or unauthenticated response resets
     * every counter to zero. Missing fields fall back to optInt's 0 and optBoolean's false, and
     * weekNew is not passed, so the BellState default derives it from week and weekSeen.
     */
    fun from(o: JSONObject?) {
        if (o == null || !o.optBoolean("authenticated")) { _state.value = BellState(); return }
        _state.value = BellState(
            news = o.optInt("news"),
            newsOff = o.optBoolean("news_off"),
            mentions = o.optInt("mentions"),
            battles = o.optInt("battles"),
            week = o.str("week"),
            weekSeen = o.str("week_seen"),
            fans = o.optInt("fans"),
            fansHidden = o.str("fans_hidden"),
            newsHidden = o.str("news_hidden"),
        )
    }

    /**
     * f receives the current state and must return the complete new state, usually a copy with a
     * few fields changed.
     */
    fun update(f: (BellState) -> BellState) { _state.value = f(_state.value) }

    /** PUT /api/me/prefs с переданными настройками; ошибки запроса игнорируются. */
    suspend fun put(vararg kv: Pair<String, Any?>) {
        // Null values become JSONObject.NULL because org.json's put with a null value removes the
        // key instead of storing it; the body is sent as {"prefs": {...}}.
        val o = JSONObject(); kv.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
        try {
            Api.call("/api/me/prefs", method = "PUT",
                     body = Api.json(JSONObject().put("prefs", o)))
        } catch (_: Throwable) {}
    }

    /** Отмечает текущую неделю просмотренной локально и на сервере. */
    suspend fun weekSeen() {
        val w = _state.value.week
        // A blank week means there is no summary, and an already seen week sends no request.
        if (!w.isBlank() && w != _state.value.weekSeen) {
            // weekNew is set explicitly because copy keeps the old field value rather than
            // recomputing the constructor default. The local change comes first, so the badge
            // drops even if the request fails silently inside put.
            update { it.copy(weekSeen = w, weekNew = false) }
            put("week_seen" to w)
        }
    }
}

/** Счётчики колокола из /api/auth/me; weekNew — сводка недели ещё не открыта. */
data class BellState(
    val news: Int = 0,
    val newsOff: Boolean = false,
    val mentions: Int = 0,
    val battles: Int = 0,
    val week: String = "",
    val weekSeen: String = "",
    val fans: Int = 0,
    val fansHidden: String = "",
    val newsHidden: String = "",
    val weekNew: Boolean = week.isNotBlank() && week != weekSeen,
) {
    /** Всего сигналов для значка: новости не считаются, если их выключили. */
    val total: Int get() = (if (newsOff) 0 else news) + mentions + battles + fans + (if (weekNew) 1 else 0)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BellButton() {
    // Collecting the flow makes the button recompose on every state change. The badge appears only
    // when total is above zero, and counts above 99 show as "99+", for example 120 → "99+".
    val st by Bell.state.collectAsState()
    IconButton(onClick = { Nav.open(Screen.Bell) }) {
        val total = st.total
        if (total > 0) {
            BadgedBox(badge = { Badge(containerColor = accent) { Text(if (total > 99) "99+" else total.toString(), fontWeight = FontWeight.Bold) } }) {
                Icon(Icons.Filled.Notifications, contentDescription = "Оповещения", tint = haze)
            }
        } else {
            Icon(Icons.Filled.Notifications, contentDescription = "Оповещения", tint = haze)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BellScreen() {
    // The State object itself is kept so it can be handed to the sub-items below, while st reads
    // its current value.
    val stState = Bell.state.collectAsState()
    val st by stState
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until loaded, and a failed load sets it to an empty list; null and empty both
    // hide the fan section.
    var fans by remember { mutableStateOf<List<JSONObject>?>(null) }
    var fansLatest by remember { mutableStateOf("") }
    // Null shows the loading text, and an empty list (also set on failure) shows the no-news text.
    var news by remember { mutableStateOf<List<JSONObject>?>(null) }
    var newsLatest by remember { mutableStateOf("") }
    var newSongs by remember { mutableStateOf<JSONObject?>(null) }
    // Число непрочитанных новостей на момент открытия экрана
    val newsUnread = remember { st.news }

    // Runs once while the screen stays composed. The three requests run one after another, so news
    // loads only after the fan and new-song calls return or fail. Reading st here gives the flow's
    // current value, and newsUnread was captured before this effect zeroes news.
    LaunchedEffect(Unit) {
        runCatching { Api.call("/api/me/fans?with=review,wait,idea,rate,riddle,poll,cover") }
            .onSuccess { r ->
                val hidden = st.fansHidden.toDoubleOrNull() ?: 0.0
                // A blank or non-numeric fansHidden becomes 0.0, so nothing is filtered out.
                // optDouble gives NaN for items without "at", and NaN > hidden is false, so those
                // items are dropped.
                val items = r.optJSONArray("items") ?: JSONArray()
                // Реакции не новее скрытой отметки не показываются
                fans = (0 until items.length()).map { items.getJSONObject(it) }.filter { it.optDouble("at") > hidden }
                fansLatest = r.opt("latest")?.toString() ?: ""
                // The counter is cleared and fans_seen is sent only when the server returned a
                // marker and the badge was counting fans, so opening the screen with nothing new
                // sends no request.
                if (fansLatest.isNotBlank() && st.fans > 0) {
                    Bell.update { it.copy(fans = 0) }
                    Bell.put("fans_seen" to fansLatest)
                }
            }
            .onFailure { fans = emptyList() }

        // On failure newSongs stays null and the new-songs row is not shown.
        runCatching { Api.call("/api/me/new-songs") }
            .onSuccess { r ->
                newSongs = r
                val latest = r.opt("latest")?.toString().orEmpty()
                // songs_seen is sent whenever the server gives a marker, with no counter check.
                if (latest.isNotBlank()) Bell.put("songs_seen" to latest)
            }

        runCatching { Api.call("/api/news?limit=8") }
            .onSuccess { r ->
                val items = r.optJSONArray("items") ?: JSONArray()
                news = (0 until items.length()).map { items.getJSONObject(it) }
                // newsLatest also decides below whether the news section is shown, and it is the
                // value stored when the section is hidden.
                newsLatest = r.str("latest")
                if (newsLatest.isNotBlank() && st.news > 0) {
                    Bell.update { it.copy(news = 0) }
                    Bell.put("news_seen" to newsLatest)
                }
            }
            .onFailure { news = emptyList() }
    }

    // Hands the URL to whatever app handles ACTION_VIEW; BellItem passes its link here.
    fun openUrl(url: String) = ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Оповещения")

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // Общая сводка
            item {
                // n is 0, so the summary row never shows its own badge, and its click does
                // nothing.
                NfRow(
                    if (st.total > 0) "Сигналов: ${st.total}" else "Сигналов нет",
                    "по непрочитанным",
                    0,
                ) {}
            }

            // Новые песни
            newSongs?.optInt("n")?.takeIf { it > 0 }?.let { n ->
                item {
                    // Shown only when n > 0; for example n = 21 reads "в 21 плейлисте".
                    NfRow(
                        "Новые песни",
                        "в $n ${plN(n)}",
                        n,
                    ) {}
                }
            }

            item { BellScreenMentionsItem(stState)(this) }

            // Обсуждения
            if (st.battles > 0) {
                item {
                    // The badge repeats the battles counter, which this screen does not clear on
                    // open.
                    NfRow(
                        "У ваших произведений появились новые обсуждения",
                        "в карточке каждого трека",
                        st.battles,
                        onClick = { Nav.clear(); currentTab.value = 7 },
                    )
                }
            }

            // Новинки недели
            if (st.weekNew) {
                item {
                    // Tapping clears only the local weekNew flag, then leaves this screen for a
                    // tab.
                    NfRow(
                        "Какие треки вышли за неделю",
                        "история всех выпусков недели",
                        0,
                        onClick = {
                            scope.launch { Bell.update { it.copy(weekNew = false) } }
                            Nav.clear(); currentTab.value = 4
                        },
                    )
                }
            }

            // Реакции фанатов
            fans?.takeIf { it.isNotEmpty() }?.let { list ->
                val nQ = (list.count { f -> f.str("kind").let { it == "idea" || it == "riddle" || it == "pollend" } })
                // Order matters. An all-riddle list also has nQ == size, so the riddle check must
                // come first. all{} is true on an empty list, but takeIf has already excluded that
                // case. Example: kinds idea and rate give nQ = 1 → "Для вас хорошие новости"; idea
                // and pollend give nQ = 2 == size → "Ваше предложение по сайту".
                val s = when {
                    list.all { it.str("kind") == "pollend" } -> "Голосования в чате"
                    list.all { it.str("kind") == "cover" } -> "Каверы на ваши песни"
                    list.all { it.str("kind") == "riddle" } -> "Загадки «Угадай»"
                    nQ == list.size -> "Ваше предложение по сайту"
                    nQ > 0 -> "Для вас хорошие новости"
                    else -> "Вашим песням радуются"
                }
                item {
                    NfHead(s) {
                        // fansLatest is copied before launching so the coroutine stores the value
                        // seen at click time.
                        val latest = fansLatest
                        scope.launch {
                            // The marker is stored locally and on the server. The next load parses
                            // it as a number and drops items whose at is not above it.
                            Bell.update { c -> c.copy(fansHidden = latest) }
                            Bell.put("fans_hidden" to latest)
                        }
                        // Emptying the list hides the section at once, without waiting for a
                        // reload.
                        fans = emptyList()
                    }
                }
                for (f in list) {
                    item { BellItem(f) { openUrl(it) } }
                }
            }

            // Новости сайта
            val newsList = news
            // The section shows while newsLatest is blank (loading, failed or no marker) or
            // differs from newsHidden. Hiding stores newsLatest as newsHidden, so the section
            // stays away until the server reports a newer latest.
            if (newsLatest.isBlank() || newsLatest != st.newsHidden) {
                item {
                    NfHead("Новости сайта") {
                        val latest = newsLatest
                        scope.launch {
                            Bell.update { c -> c.copy(newsHidden = latest) }
                            Bell.put("news_hidden" to latest)
                        }
                    }
                }

                // newsList is a plain local copy of the delegated var, which lets the null and
                // empty checks smart-cast.
                if (newsList == null) item {
                    Text("Загружаю…", color = haze, modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 24.dp))
                }
                else if (newsList.isEmpty()) item {
                    Text("Новостей пока нет", color = haze, modifier = Modifier.padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 24.dp))
                }
                else newsList.forEachIndexed { i, n ->
                    // Первые newsUnread новостей — непрочитанные
                    item { NfRow(n.str("t"), n.str("d"), if (i < newsUnread) 1 else 0) {} }
                }
                // под новостями — «Что сделано» целиком и «Предложить улучшение»
                item(content = allChangesLinkItem)
                item(content = suggestImprovementLinkItem)
            }

            item { BellScreenNewsSwitchItem(scope, stState)(this) }

            item {
                Text("Здесь собираются реакции на ваши песни и новости сайта", color = haze2, fontSize = 13.sp, modifier = Modifier.padding(top = 18.dp))
            }

            item {
                Text("Скрытые блоки появятся снова при новых событиях", color = haze2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }

            item {
                NfRow("Отметить всё прочитанным", "сигналов: ${st.total}", 0) {
                    // All counters are zeroed locally; the week and the known news and fans markers
                    // are also stored on the server.
                    val nl = newsLatest
                    // The markers are copied at click time. Blank ones are skipped so no empty
                    // marker is sent. newsOff is left unchanged, and weekSeen clears weekNew only
                    // when a week exists and differs from weekSeen.
                    val fl = fansLatest
                    scope.launch {
                        Bell.update { it.copy(news = 0, fans = 0, mentions = 0, battles = 0) }
                        Bell.weekSeen()
                        if (nl.isNotBlank()) Bell.put("news_seen" to nl)
                        if (fl.isNotBlank()) Bell.put("fans_seen" to fl)
                    }
                }
            }
        }
    }
}

/**
 * at is seconds since the epoch and is multiplied into milliseconds. Days are compared by year and
 * day-of-year in the device's default time zone. today is shifted back one day in place (y is the
 * same object), and the year check makes 1 January match a 31 December event. Older events show
 * only day and month, for example an event at 14:05 today gives "сегодня, 14:05".
 */
internal fun fanWhen(at: Double): String {
    val d = java.util.Date((at * 1000).toLong())
    val then = java.util.Calendar.getInstance().apply { time = d }
    val today = java.util.Calendar.getInstance()
    val hm = java.text.SimpleDateFormat("HH:mm", java.util.Locale("ru")).format(d)
    if (then.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)
        && then.get(java.util.Calendar.DAY_OF_YEAR) == today.get(java.util.Calendar.DAY_OF_YEAR)
    ) return "сегодня, $hm"
    val y = today.apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
    if (then.get(java.util.Calendar.YEAR) == y.get(java.util.Calendar.YEAR)
        && then.get(java.util.Calendar.DAY_OF_YEAR) == y.get(java.util.Calendar.DAY_OF_YEAR)
    ) return "вчера, $hm"
    return java.text.SimpleDateFormat("d MMMM", java.util.Locale("ru")).format(d)
}

/**
 * Picks the Russian word form: 1 and 21 → "плейлисте", while 11, 5 and 12 → "плейлистах".
 */
internal fun plN(n: Int) = if (n % 10 == 1 && n % 100 != 11) "плейлисте" else "плейлистах"

@Composable
internal fun NfHead(s: String, onHide: () -> Unit) {
    // The weighted title takes the free width and pushes "Скрыть" to the right edge; tapping that
    // word calls onHide.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 6.dp)) {
        Text(s, color = paper, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text("Скрыть", color = haze2, fontSize = 13.sp, modifier = Modifier.clickableNoRipple(onHide).padding(6.dp))
    }
}

@Composable
internal fun NfRow(t: String, d: String, n: Int, onClick: () -> Unit) {
    // Modifier order shapes the card. The first padding leaves a gap outside the rounded
    // background, clip comes before background and clickable so both follow the corners, and the
    // last padding sits inside the card. The count pill appears only when n > 0.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ink1)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(t, color = paper, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(d, color = haze2, fontSize = 13.sp)
        }
        if (n > 0) {
            Box(Modifier.clip(RoundedCornerShape(50)).background(accent).padding(horizontal = 8.dp, vertical = 2.dp)) {
                Text(n.toString(), color = paper, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
        }
    }
}

private val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Text("Загружаем…", color = haze2, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
}

private val loadErrorItem: @Composable LazyItemScope.() -> Unit = {
    Text("Не удалось загрузить — откройте «Что сделано» на сайте.", color = haze2, fontSize = 14.sp)
}

/**
 * Link placed under the news list that opens the Changes screen.
 */
private val allChangesLinkItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Всё — на странице «Что сделано» →",
        color = accent,
        fontSize = 14.sp,
        modifier = Modifier.padding(top = 12.dp).clickableNoRipple { Nav.open(Screen.Changes()) },
    )
}

/**
 * Link placed after the Changes link that opens the Feedback screen.
 */
private val suggestImprovementLinkItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "💡 Предложить улучшение портала →",
        color = accent,
        fontSize = 14.sp,
        modifier = Modifier.padding(top = 12.dp).clickableNoRipple { Nav.open(Screen.Feedback) },
    )
}
