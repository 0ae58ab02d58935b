/*
 * Compose UI for the catalog ("Навигатор") screen and the single-track list row. CatalogScreen
 * loads the catalog once, falling back to the offline collection when the request fails. It then
 * derives the feed in stages: a source (all, likes, mine, unheard, playlist), an optional author
 * narrowing, then genre, subgenre, tempo and search filters, then sorting into a two-column card
 * grid. Filter choices live in rememberSaveable state, and every derived list is a keyed remember,
 * so a change in any key recomputes only the stages after it. A pending locate request scrolls to
 * a track, resetting the filters first when they hide it.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.TEMPOS
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.tempoLabelFor
import ru.dravitix.app.net.tempoOf
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source
import java.util.Locale

/**
 * Checked against the sum of all tempo-class counts in bpms: 7 known tempos keep the row hidden, 8
 * show it.
 */
private const val BPM_MIN = 8   // меньше треков с известным темпом — ряд темпа не показываем
private const val SUB_MIN = 3   // поджанр с меньшим числом треков не показываем (выбранный — всегда)

/**
 * Order here sets the display order of the standard genres in genreOptions; the first entry "Все"
 * is a label for no filter and is dropped with drop(1), so it never becomes a selectable genre.
 */
private val GENRES = listOf(
    "Все", "Поп", "Рок", "Хип-хоп", "Электроника", "Синтвейв", "Лоу-фай", "Драм-н-бейс",
    "Метал", "Оркестр", "Джаз", "Фолк", "Эмбиент", "Инструментал", "Другое",
)

private fun fmt(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * One list row for a track. Long press and the trailing menu button both call TrackSheet.show(t,
 * sheetPos). The cover and album text have their own click handlers, so taps on them go there
 * instead of the row's onClick. The row collects Library.liked and Offline.saved, so it recomposes
 * when either flow emits.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackRow(t: Track, index: Int?, highlighted: Boolean, sheetPos: Int? = null, onClick: () -> Unit) {
    val favs by Library.liked.collectAsStateWithLifecycle()
    val offMap by Offline.saved.collectAsStateWithLifecycle()
    // Счётчик учитывает локальный лайк поверх серверного votes.
    val liked = t.id in favs
    // The adjustment applies only when the local like differs from the server's voted flag.
    // Example: votes=10, voted=true, liked=false gives 9; votes=10, voted=false, liked=true gives
    // 11; matching states leave 10.
    val votesNow = t.votes + when {
        liked && !t.voted -> 1
        !liked && t.voted -> -1
        else -> 0
    }
    // combinedClickable comes before background and padding, so the whole padded row area reacts
    // to taps and long presses.
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = { TrackSheet.show(t, sheetPos) },
            )
            .background(if (highlighted) ink2 else ink)
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null index omits the number column entirely. Otherwise its fixed 30dp width keeps
        // titles aligned from row to row.
        if (index != null) {
            Text(
                index.toString(),
                color = haze2,
                fontSize = 14.sp,
                modifier = Modifier.width(30.dp),
            )
        }
        // Tapping the cover calls Nav.song(t.id) rather than the row's onClick.
        AsyncImage(
            model = t.cover,
            contentDescription = "Страница песни",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ink2)
                .clickable { Nav.song(t.id) },
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Explicit tracks get "  (!)" appended to the title, and the highlighted row switches
            // the title colour to accent.
            MarqueeText(
                (if (t.explicit) t.title + "  (!)" else t.title),
                color = if (highlighted) accent else paper,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (t.isMix) MixChip(Modifier.padding(vertical = 2.dp))
            Text(
                t.author,
                color = haze,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Жанр · поджанр слева, альбом справа — одной строкой.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The "⬇ " prefix appears when the track id is a key in Offline.saved. Blank genre
                // or subgenre is dropped before joining, so genre "Рок" with an empty subgenre
                // gives "Рок", not "Рок · ".
                val offPfx = if (t.id in offMap) "⬇ " else ""
                Text(
                    offPfx + listOf(t.genre, t.subgenre).filter(String::isNotBlank).joinToString(" · "),
                    color = haze2,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // When an album is present, both texts carry weight(1f) and split the line
                // equally. The album link strips a leading "@" from the handle: "@band" becomes
                // "band".
                if (t.album.isNotBlank()) {
                    Text(
                        "◉ ${t.album}",
                        color = AlbumPink,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .weight(1f)
                            .clickableNoRipple { Nav.open(Screen.Album(t.handle.removePrefix("@"), t.album)) },
                    )
                }
            }
            // Подпись темпа — только при заданной опорной скорости и известном BPM трека.
            LocalTempoRef.current?.let { ref ->
                if (t.bpm != null) Text(
                    t.tempoLabelFor(ref),
                    color = haze2,
                    fontSize = 11.sp,
                    fontFamily = mono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Прослушивания и лайки.
        Column(horizontalAlignment = Alignment.End) {
            Text("${plays(t.plays)} 🎧", color = haze2, fontSize = 12.sp, maxLines = 1)
            // Shows the locally adjusted votesNow, with a filled heart and accent colour while the
            // track is liked.
            Text(
                (if (liked) "♥ " else "♡ ") + votesNow,
                color = if (liked) accent else haze2,
                fontSize = 13.sp,
            )
        }
        // ⚔️ открывает баттл, если для трека он доступен.
        battleTarget(t)?.let { bn ->
            Text(
                "⚔️",
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(50))
                    .clickable { Nav.open(bn) }
                    .padding(6.dp),
                fontSize = 18.sp,
            )
        }
        // Calls the same TrackSheet.show as the long press, so the sheet also opens without the
        // gesture.
        IconButton(onClick = { TrackSheet.show(t, sheetPos) }, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Rounded.MoreVert, null, tint = paper)
        }
    }
}

/**
 * Public entry point that only delegates to the private CatalogScreen.
 */
@Composable
fun NavigatorScreen() = CatalogScreen()

// Строка, по которой ищет поиск: название, @handle, автор, жанр, поджанр, альбом и стиль.
private fun hay(t: Track): String =
    listOf(t.title, t.handle, t.author, t.genre, t.subgenre, t.album, t.style).joinToString(" ").lowercase()

// Состояние поиска и фильтров — rememberSaveable, чтобы переживать поворот и возврат по стеку.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CatalogScreen() {
    // The holder objects for genre, sub, author, label, authorsN, hub state and offline map are
    // kept alongside their delegates because the holders themselves are passed to
    // CatalogFilterChips.Actions further down.
    val genreS = rememberSaveable { mutableStateOf<String?>(null) }; var genre by genreS
    val subS = rememberSaveable { mutableStateOf<String?>(null) }; var sub by subS
    // Null means no tempo filter; otherwise it holds a key that is compared against tempoOf(bpm)
    // and the first element of TEMPOS entries.
    var tempo by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not saveable: the value is lost on recreation and refilled by the stats
    // request below.
    val authorsNS = remember { mutableStateOf<Int?>(null) }; var authorsN by authorsNS
    LaunchedEffect(Unit) {
        // Failures are ignored, and a non-positive authors value leaves null, which hides the
        // "авторов" label.
        runCatching { Api.call("/api/stats") }.onSuccess { js -> authorsN = js.optInt("authors").takeIf { it > 0 } }
    }
    // "top" sorts by votes; any other value, including the default "new", sorts newest id first.
    var sort by rememberSaveable { mutableStateOf("new") }
    var q by rememberSaveable { mutableStateOf("") }
    // Source key: "all", "likes", "mine", "unheard" or "pl". plId only has meaning together with
    // "pl".
    var my by rememberSaveable { mutableStateOf("all") }
    var plId by rememberSaveable { mutableStateOf<Int?>(null) }
    val aufS = rememberSaveable { mutableStateOf<String?>(null) }; var auf by aufS   // @handle автора, по которому сужена лента
    // Display name paired with auf. It is written together with auf and shown in the trail and the
    // author bar.
    val authorLabelS = rememberSaveable { mutableStateOf("") }; var authorLabel by authorLabelS

    val me by Session.me.collectAsStateWithLifecycle()
    val favs by Library.liked.collectAsStateWithLifecycle()
    val playlists by Library.playlists.collectAsStateWithLifecycle()
    // Null until loaded or after a failed load. While null, the "mine" source falls back to
    // catalog tracks whose userId equals the current user's id.
    var mineList by remember { mutableStateOf<List<Track>?>(null) }            // мои треки
    var all by remember { mutableStateOf<List<Track>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Set only when the catalog request fails and offline tracks exist. It adds a banner item and
    // one to the locate offset.
    var offlineMode by remember { mutableStateOf(false) }
    val offMapS = Offline.saved.collectAsStateWithLifecycle(); val offMap by offMapS
    val hubStateS = Hub.state.collectAsStateWithLifecycle(); val hubState by hubStateS
    val focus = LocalFocusManager.current

    // Каталог с сервера; без сети — сохранённые офлайн-треки.
    LaunchedEffect(Unit) {
        // If the fetch fails and the offline list is empty, all stays null and err is set, so the
        // Loading item receives the message.
        runCatching { Library.catalog() }
            .onSuccess { all = it }
            .onFailure {
                val o = Offline.list()
                if (o.isNotEmpty()) { offlineMode = true; all = o } else err = "Нет связи. Потяните позже."
            }
    }
    // Logging out forces the source back to "all" and drops the loaded own-track list. Logging in
    // loads playlists, and failures there are ignored.
    LaunchedEffect(me) {
        if (me == null) { my = "all"; plId = null; mineList = null }
        else runCatching { Library.loadPlaylists() }
    }
    val wantUnheard by Library.openUnheard.collectAsStateWithLifecycle()
    // Запрос открыть «Не слушал» из другого экрана.
    LaunchedEffect(wantUnheard, me) {
        // Applies only while logged in. Because me is a key, a request made while logged out stays
        // pending until login. Resetting openUnheard to false makes each request act once. Tempo
        // and sort are left unchanged.
        if (wantUnheard && me != null) {
            my = "unheard"; plId = null; genre = null; sub = null
            auf = null; q = ""
            Library.openUnheard.value = false
        }
    }
    // Reloads own tracks whenever "mine" is selected or the user changes. A failure stores null,
    // which falls back to the catalog filter.
    LaunchedEffect(my, me) {
        if (my != "mine" || me == null) return@LaunchedEffect
        mineList = runCatching { Author.loadTracks().map { it.t } }.getOrNull()
    }

    val needle = q.trim().lowercase()
    val catalogAll = all ?: emptyList()
    val myId = me?.id
    // Decides whether the "Мои песни" chip is offered: true when the catalog holds any track by
    // this user or the loaded list is non-empty.
    val hasMine = myId != null && (catalogAll.any { it.userId == myId } || !mineList.isNullOrEmpty())
    // Прослушанное перечитывается только при смене источника или каталога.
    val heard = remember(my, catalogAll) { Library.heard.value }
    // Uses the same predicate as the "unheard" source, excluding the user's own tracks, so the
    // chip count equals that source's size before the author, genre and other filters are applied.
    val unheardN = remember(catalogAll, heard, myId) {
        catalogAll.count { it.id !in heard && it.userId != myId }
    }

    // Источник ленты, затем сужение по автору.
    val base = remember(catalogAll, my, plId, favs, playlists, mineList, myId, auf, heard) {
        // For "pl", the playlist's ids are mapped through a catalog lookup. Order follows the
        // playlist, ids not in the catalog are dropped, and an unknown plId yields an empty list.
        val src = when (my) {
            "likes" -> catalogAll.filter { it.id in favs }
            "mine" -> mineList ?: catalogAll.filter { it.userId == myId }
            "unheard" -> catalogAll.filter { it.id !in heard && it.userId != myId }
            "pl" -> playlists.firstOrNull { it.id == plId }?.let { pl ->
                val byId = catalogAll.associateBy { it.id }
                pl.trackIds.mapNotNull { byId[it] }
            } ?: emptyList()
            else -> catalogAll
        }
        val a = auf
        // The author match compares the whole handle case-insensitively, so "@Band" matches a
        // stored "@band".
        if (a != null) src.filter { it.handle.equals(a, ignoreCase = true) } else src
    }

    // Жанры: сначала из стандартного списка в его порядке, затем прочие по алфавиту.
    val genreOptions = remember(base) {
        val have = base.map(Track::genre).filter(String::isNotBlank).toSet()
        // Example: base genres {Рок, Поп, Альт, Вейв} give [Поп, Рок, Альт, Вейв]. Standard genres
        // come in GENRES order, then the remaining names sorted.
        GENRES.drop(1).filter(have::contains) + (have - GENRES.toSet()).sorted()
    }

    // Поджанры выбранного жанра с числом треков, по убыванию числа.
    val subs = remember(base, genre, sub) {
        // Example with genre set: counts {Инди:5, Пост:5, Гранж:2} and sub=null give
        // [(Инди,5),(Пост,5)], with ties broken by name. With sub="Гранж", Гранж is kept as well,
        // so a selected chip never disappears.
        if (genre == null) emptyList<Pair<String, Int>>()
        else base.filter { it.genre == genre && it.subgenre.isNotBlank() }
            .groupingBy { it.subgenre }.eachCount()
            .filter { it.value >= SUB_MIN || it.key == sub }
            .entries.sortedWith(compareBy({ -it.value }, { it.key }))
            .map { it.key to it.value }
    }

    // Counts tempo classes within base narrowed by genre and subgenre only, ignoring the tempo and
    // search filters, so chip counts do not collapse once a tempo is picked. Tracks for which
    // tempoOf returns null are not counted.
    val bpms = remember(base, genre, sub) {
        base.filter { (genre == null || it.genre == genre) && (sub == null || it.subgenre == sub) }
            .mapNotNull { tempoOf(it.bpm) }.groupingBy { it }.eachCount()
    }
    // A selected tempo keeps the row visible even below the threshold, so the selection can still
    // be cleared.
    val tempoRow = tempo != null || bpms.values.sum() >= BPM_MIN

    // Filters apply in the order genre, subgenre, tempo, search. "top" orders by server votes
    // descending, then newer id first; the local like adjustment from TrackRow is not used here.
    val view = remember(base, genre, sub, sort, needle, tempo) {
        base.filter { genre == null || it.genre == genre }
            .filter { sub == null || it.subgenre == sub }
            .filter { tempo == null || tempoOf(it.bpm) == tempo }
            .filter { needle.isEmpty() || hay(it).contains(needle) }
            .let { fl -> if (sort == "top") fl.sortedWith(compareBy({ -it.votes }, { -it.id })) else fl.sortedByDescending { it.id } }
    }

    // Подсказки по авторам и альбомам — от двух символов запроса, не больше восьми.
    val hitAuthors = remember(base, needle) {
        // Matches author name or handle against the lowercased needle. distinctBy keeps the first
        // track per lowercased handle in base order, and at most 8 authors are returned.
        if (needle.length < 2) emptyList<Track>()
        else base.filter { it.author.lowercase().contains(needle) || it.handle.lowercase().contains(needle) }
            .distinctBy { it.handle.lowercase() }
            .take(8)
    }
    // Groups by lowercased (handle, album). Each group's card uses its earliest-created track,
    // paired with the group size. groupBy never yields an empty group, so minByOrNull always finds
    // a track. At most 8 albums are returned.
    val hitAlbums = remember(base, needle) {
        if (needle.length < 2) emptyList<Pair<Track, Int>>()
        else base.filter { it.album.isNotBlank() && it.album.lowercase().contains(needle) }
            .groupBy { it.handle.lowercase() to it.album.lowercase() }
            .values.map { g -> g.minByOrNull { it.createdAt }!! to g.size }
            .take(8)
    }

    // Цепочка активных фильтров одной строкой.
    val trail = buildString {
        // Also used as the queue name when a card starts playback. Example: likes, genre Рок, q "
        // abc " gives "Навигатор · Мне нравится · Рок · «abc»".
        append("Навигатор")
        when (my) {
            "likes" -> append(" · Мне нравится")
            "mine" -> append(" · Мои песни")
            "pl" -> playlists.firstOrNull { it.id == plId }?.let { append(" · ${it.name}") }
            "unheard" -> append(" · Не слушал")
        }
        if (auf != null) append(" · $authorLabel")
        genre?.let { append(" · $it") }
        sub?.let { append(" · $it") }
        // Uses the lowercased second element of the matching TEMPOS entry plus "темп"; a key
        // absent from TEMPOS appends nothing.
        tempo?.let { t -> append(TEMPOS.firstOrNull { it.first == t }?.let { " · ${it.second.lowercase()} темп" } ?: "") }
        if (needle.isNotEmpty()) append(" · «${q.trim()}»")
    }

    // While the navigation stack is non-empty, ShakeListener is not composed at all.
    val navStack by Nav.stack.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Слушатель встряски читает актуальную выборку без перезапуска.
    val viewNow by rememberUpdatedState(view)
    // ctx.hasShake() is evaluated once and remembered. A shake with an empty view does nothing;
    // otherwise it plays a shuffled copy from its start, with haptic feedback and a toast.
    if (navStack.isEmpty() && remember { ctx.hasShake() }) ShakeListener {
        if (viewNow.isNotEmpty()) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            Hub.playQueue("Наугад", viewNow.shuffled(), 0)
            Toast.makeText(ctx, "🎲 Встряхнули — играет наугад", Toast.LENGTH_SHORT).show()
        }
    }

    val listState = rememberToTopList()
    val want by Locate.want.collectAsStateWithLifecycle()
    // view and all are keys so that, after filters are reset below, the effect re-runs with the
    // recomputed view and finds the track.
    LaunchedEffect(want, view, all) {
        val w = want ?: return@LaunchedEffect
        // Returns without clearing want, so the request waits until the catalog has loaded.
        if (catalogAll.isEmpty()) return@LaunchedEffect
        val i = view.indexOfFirst { it.id == w }
        if (i < 0) {
            // Песня есть в каталоге, но скрыта фильтрами — сбрасываем их; want остаётся до пересчёта.
            if (catalogAll.any { it.id == w } && (genre != null || sub != null || tempo != null
                        || q.isNotEmpty() || auf != null || my != "all")) {
                // Clears every filter and the source, then returns with want still set; the next
                // run of this effect performs the scroll.
                genre = null; sub = null; tempo = null; q = ""; auf = null
                my = "all"; plId = null
                return@LaunchedEffect
            }
            // Reached when the track is not in the catalog, or no filter was active to reset, so
            // it cannot be shown. The request is dropped.
            Locate.want.value = null
            Toast.makeText(ctx, "Этой песни нет в каталоге навигатора", Toast.LENGTH_SHORT).show()
            return@LaunchedEffect
        }
        // Число пунктов ленты перед карточками; карточки идут по две в пункте.
        val offset = (if (me != null) 1 else 0) + (if (my == "unheard") 1 else 0) + 5 +
            (if (subs.isNotEmpty()) 1 else 0) + (if (tempoRow) 1 else 0) +
            (if (auf != null) 1 else 0) + (if (offlineMode) 1 else 0) +
            (if (hitAuthors.isNotEmpty()) 1 else 0) + (if (hitAlbums.isNotEmpty()) 1 else 0)
        // The fixed 5 counts the search field, genre row, sort row, play-all row and Actions item,
        // and every conditional term mirrors an item below, so adding or reordering items requires
        // updating this sum. Example: logged in, my="all", nothing else shown gives offset 6; view
        // index 5 is pair row 2, item 8.
        listState.animateScrollToItem(offset + i / 2)
        Locate.want.value = null
    }

    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        item {
            OutlinedTextField(
                value = q,
                onValueChange = { q = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                placeholder = { Text("Песня, автор, жанр, альбом", color = haze2) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
            )
        }

        // Источник ленты.
        if (me != null) item {
            FlowRow(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Every source chip except playlists clears plId, so a stale playlist id is not
                // left behind.
                Chip("Все", my == "all") { my = "all"; plId = null }
                Chip("♥ Мне нравится", my == "likes") { my = "likes"; plId = null }
                if (hasMine) Chip("Мои песни", my == "mine") { my = "mine"; plId = null }
                // This chip also clears genre and sub (tempo stays), matching the reset done for
                // external unheard requests.
                Chip("Не слушал ($unheardN)", my == "unheard") { my = "unheard"; plId = null; genre = null; sub = null }
                // A playlist chip is selected only when the source is "pl" and its id equals plId.
                playlists.forEach { p -> Chip(p.name, my == "pl" && plId == p.id) { my = "pl"; plId = p.id } }
            }
        }

        if (my == "unheard") item {
            Text(
                text = "Песни, которые вы ещё не слушали",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
                color = haze,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        item { FlowRow(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Any genre change clears sub, since subgenres are computed per genre.
            Chip("Все жанры", genre == null) { genre = null; sub = null }
            genreOptions.forEach { g -> Chip(g, genre == g) { genre = g; sub = null } }
        } }

        if (subs.isNotEmpty()) item {
            FlowRow(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The leading chip, labelled with the genre itself, stands for all subgenres of
                // that genre.
                genre?.let { g -> Chip(g, sub == null) { sub = null } }
                subs.forEach { (s, n) -> Chip("$s ($n)", sub == s) { sub = s } }
            }
        }

        if (tempoRow) item {
            FlowRow(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TEMPOS.forEach { (k, lbl) ->
                    val n = bpms[k] ?: 0
                    // A zero-count tempo is hidden unless it is the selected one. Tapping the
                    // selected tempo again clears it.
                    if (n > 0 || tempo == k) Chip("$lbl${if (n > 0) " ($n)" else ""}", tempo == k) { tempo = if (tempo == k) null else k }
                }
            }
        }

        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Chip("Новые", sort == "new") { sort = "new" }
                Spacer(Modifier.width(6.dp))
                Chip("Топ", sort == "top") { sort = "top" }
                Spacer(Modifier.weight(1f))
                // The result count appears only after the catalog (or offline list) has loaded.
                if (all != null) Text("${view.size}", color = haze2, fontSize = 12.sp, fontFamily = mono)
            }
        }

        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ActionChip(Icons.Rounded.PlayArrow, "Слушать всё", "${view.size}") {
                    // Queues the whole filtered view from index 0 under the fixed name
                    // "Навигатор"; an empty view does nothing.
                    if (view.isNotEmpty()) Hub.playQueue("Навигатор", view, 0)
                }
                Spacer(Modifier.weight(1f))
                authorsN?.let { Text("авторов: $it", color = haze2, fontSize = 11.sp, fontFamily = mono) }
            }
        }

        // CatalogFilterChips.Actions is called in that object's scope with the current view and
        // the State holders declared above.
        item { with(CatalogFilterChips) { Actions(view, aufS, authorLabelS, genreS, subS, authorsNS, hubStateS, offMapS) } }

        if (auf != null) item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Автор: $authorLabel",
                    color = accent, fontSize = 13.sp, fontFamily = mono,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Clears both auf and authorLabel, so the trail and the author bar drop the author
                // together.
                Text("сбросить ×", color = haze, fontSize = 12.sp,
                     modifier = Modifier.clickable { auf = null; authorLabel = "" })
            }
        }

        // Shown only when the feed came from the offline fallback.
        if (offlineMode) item { Text("Нет связи — офлайн-коллекция", Modifier.padding(horizontal = 16.dp), color = haze2, fontSize = 11.sp, fontFamily = mono) }

        if (hitAuthors.isNotEmpty()) item {
            // One card per author, since hitAuthors is distinct by handle. Tapping sets auf and
            // authorLabel, which narrows base and therefore every later stage.
            HitRow("АВТОРЫ") { items(hitAuthors, key = { it.id }) { t ->
                Column(Modifier.width(150.dp).clip(RoundedCornerShape(10.dp)).background(ink2).clickable {
                    auf = t.handle; authorLabel = t.author
                }.padding(bottom = 10.dp)) {
                    AsyncImage(
                        model = t.cover,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(ink),
                    )
                    Text(t.author, Modifier.padding(horizontal = 8.dp, vertical = 6.dp), color = paper, fontSize = 12.sp,
                         fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(t.handle, color = haze2, fontSize = 11.sp, fontFamily = mono, maxLines = 1,
                         modifier = Modifier.padding(horizontal = 8.dp))
                }
            } }
        }

        if (hitAlbums.isNotEmpty()) item {
            HitRow("АЛЬБОМЫ") { items(hitAlbums, key = { it.first.id }) { (h, count) ->
                Column(Modifier.width(150.dp).clip(RoundedCornerShape(10.dp)).background(ink2).clickable {
                    // Opens the album by its handle without a leading "@" and the representative
                    // track's album name.
                    Nav.open(Screen.Album(h.handle.removePrefix("@"), h.album))
                }.padding(bottom = 10.dp)) {
                    AsyncImage(
                        model = h.cover,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(ink),
                    )
                    Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                        Text(h.album, color = paper, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A track count suffix is added only when the album group holds more than
                        // one track.
                        Text("${h.author}${if (count > 1) " · $count тр." else ""}", color = haze, fontSize = 11.sp, maxLines = 1)
                    }
                }
            } }
        }

        // all stays null both while loading and after a failed load with no offline tracks; in the
        // latter case err holds the message.
        if (all == null) item { Loading(err) }
        else if (view.isEmpty()) item {
            val hint = when {
                needle.isNotEmpty() -> "Совпадений нет. Попробуйте другой запрос."
                // A non-empty search takes priority; the "no own songs" hint appears only for the
                // mine source with no loaded own tracks.
                my == "mine" && mineList.isNullOrEmpty() -> "Своих песен пока нет."
                else -> "Совпадений нет."
            }
            Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(hint, color = haze, fontSize = 12.sp)
                // Clearing the search also resets the source to "all", widening the feed further.
                if (needle.isNotEmpty()) Text("Очистить поиск", color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(paper)
                        .clickable { q = ""; my = "all" }
                        .padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        else itemsIndexed(view.chunked(2), key = { _, p -> p.first().id }) { _, row ->
            // Row height = the tallest card (IntrinsicSize.Max), as in trackCards: each card's action
            // row sits at its bottom.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max).padding(horizontal = 12.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A card counts as current when the hub's track id matches and the hub's source is
                // not Source.Radio. The playlist id is passed only while a playlist is the source.
                row.forEach { t ->
                    TrackCard(t, hubState.playing, hubState.track?.id == t.id && hubState.source !is Source.Radio, Modifier.weight(1f).fillMaxHeight(),
                        playlistId = if (my == "pl") plId else null) {
                        focus.clearFocus()
                        // Очередь — вся выборка, старт с нажатого трека.
                        val i = view.indexOfFirst { it.id == t.id }.coerceAtLeast(0)
                        // The queue is the whole filtered view, named with the current trail.
                        Hub.playQueue(trail, view, i)
                    }
                }
                // With an odd number of tracks the last pair holds one card, and this spacer keeps
                // it at half width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

// Заголовок и горизонтальная лента карточек.
@Composable
internal fun HitRow(title: String, content: LazyListScope.() -> Unit) {
    // Emits a caption, a horizontal LazyRow filled by the caller's content, and an 8dp gap, as
    // siblings in the caller's layout.
    Text(title, modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 6.dp),
         color = haze2, fontSize = 12.sp, letterSpacing = 2.sp)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content)
    Spacer(Modifier.height(8.dp))
}

/**
 * Pill-shaped clickable chip; the whole pill area triggers onClick.
 */
@Composable
internal fun ActionChip(icon: ImageVector, label: String, sub: String? = null, onClick: () -> Unit) = Row(
    Modifier.clip(RoundedCornerShape(50))
        .background(ink2).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(icon, null, tint = accent, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(5.dp))
    Text(label, color = paper, fontSize = 13.sp)
    // The optional sub text follows the label in a smaller monospace style, such as the track
    // count on the play-all chip.
    if (sub != null) { Spacer(Modifier.width(6.dp)); Text(sub, color = haze, fontSize = 11.sp, fontFamily = mono) }
}
