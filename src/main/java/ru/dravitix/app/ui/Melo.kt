/*
 * Draws the listener's cabinet: MeloScreen keeps the current page in local state and switches
 * between the home list, the liked songs and one playlist, and system back returns to home.
 * MeloHome loads the listener summary, mentions, both weekly reports and portal info into
 * remembered states whenever the account changes. It then builds a LazyColumn whose rows appear
 * only for data that is present. The liked and playlist pages resolve tracks through Library and
 * start playback with Hub.playQueue from the tapped row, and playCards does the same for song
 * cards.
 */
package ru.dravitix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.net.Card
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Listener
import ru.dravitix.app.net.Mention
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.Week
import ru.dravitix.app.player.Hub

/** Вкладка «Меломан» кабинета рядом с авторской. */
@Composable
fun ListenerScreen() = MeloScreen(false)

/** Кабинет слушателя: главная, «Мне нравится» и плейлисты; [noProfiles] — авторских профилей у аккаунта нет. */
@Composable
fun MeloScreen(noProfiles: Boolean) {
    // The page is held with plain remember, so it is lost, and Home is shown, whenever this
    // composable leaves the composition.
    var page by remember { mutableStateOf<Page>(Page.Home) }
    // Back is intercepted only off Home; on Home the press passes to whatever handles back outside
    // this screen.
    BackHandler(page != Page.Home) { page = Page.Home }
    when (val p = page) {
        Page.Home -> MeloHome(noProfiles, { page = Page.Likes }, { page = Page.Pl(it) })
        Page.Likes -> LikesPage { page = Page.Home }
        is Page.Pl -> PlaylistPage(p.id) { page = Page.Home }
    }
}

@Composable
private fun MeloHome(noProfiles: Boolean, onLikes: () -> Unit, onPlaylist: (Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by Session.me.collectAsState()
    val lis = remember { mutableStateOf<Listener?>(null) }
    val portal = remember { mutableStateOf<JSONObject?>(null) }
    val week = remember { mutableStateOf<Week?>(null) }
    val authorWeek = remember { mutableStateOf<JSONObject?>(null) }
    val mentions = remember { mutableStateOf<List<Mention>>(emptyList()) }
    val liked = Library.liked.collectAsState()
    val pls = Library.playlists.collectAsState()
    val list = rememberToTopList()
    val menu = remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    // Keyed on the account id, so signing in as someone else reloads every block. runCatching
    // swallows failures in catalog or playlist loading, and a failing catalog call also skips
    // loadPlaylists.
    LaunchedEffect(me?.id) {
        loadListener(lis); loadMentions(mentions); loadWeek(week); loadWeek(authorWeek); loadPortal(portal)
        runCatching { Library.catalog(); Library.loadPlaylists() }
    }
    val l = lis.value
    val ms = mentions.value
    // the playlists' head comes after the header, the counters, the likes and whichever blocks have something
    val plIndex = 3 + listOf(noProfiles, ms.isNotEmpty(), l?.recent?.isNotEmpty() == true, (l?.unheard ?: 0) > 0).count { it }
    // Worked example for plIndex: noProfiles false, two mentions, no recent plays and three
    // unheard give 3 + 2 = 5. The four conditions counted above must match the ones guarding the
    // items below, or the index points at the wrong row.
    LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(me?.name ?: "Меломан", color = paper, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = unbounded,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Box {
                    IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "Меню", tint = haze) }
                    DropdownMenu(menu.value, onDismissRequest = { menu.value = false }) { MeloHomeMenuItem(scope, ctx, menu) }
                }
            }
        }
        // Shown only to accounts without author profiles; the tap opens the Become screen.
        if (noProfiles) item {
            Text("Пишете песни в Suno? Станьте автором портала →", color = accent, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).clickableNoRipple { Nav.open(Screen.Become) })
        }
        item { MeloStatsItem(lis, onLikes, scope, list, plIndex, liked, pls) }
        if (ms.isNotEmpty()) item {
            // The «Прочитано» link appears only while some mention is unread; its action calls
            // meloHomeBellReset and then reloads the mentions, so the dots redraw from fresh data.
            Section("Упоминания", if (ms.any { it.unread }) "Прочитано" else null, {
                act(scope, ctx) { meloHomeBellReset(); loadMentions(mentions) }
            })
            ms.take(5).forEach { MentionRow(it) }
        }
        if (l != null && l.recent.isNotEmpty()) item {
            Section("Недавно слушали")
            // The tapped card index goes to playCards, which starts the «Недавно слушали» queue
            // from that card; errors surface as a toast through act.
            CardRow(l.recent) { i -> act(scope, ctx) { playCards("Недавно слушали", l.recent, i) } }
        }
        // The unheard block appears only for a positive count, matching the fourth condition
        // counted in plIndex.
        if (l != null && l.unheard > 0) item { UnheardItem(l) }
        likesItem(liked, scope, ctx, onLikes)
        item {
            Section("Плейлисты", "＋ Новый", { naming = true })
            // With no playlists a hint explains where to add songs, while the header and its «＋
            // Новый» link stay visible.
            if (pls.value.isEmpty()) Hint("Соберите свой: «＋ Плейлист» есть у каждой песни")
        }
        MeloHomeItemContent(pls.value, { onPlaylist(it.id) }, scope, ctx)
        // The author week card comes only when its report has loaded.
        authorWeek.value?.let { w -> item { with(WeekCardItem(w)) { Item() } } }
        week.value?.let { w ->
            item { with(WeekSummaryItem(w)) { Content() } }
            // Top and fresh songs each need a non-empty list, and the summary shows whenever the
            // week has loaded.
            if (w.top.isNotEmpty()) item { with(WeekTopSongsItem(w, scope, ctx)) { Content() } }
            if (w.fresh.isNotEmpty()) item { with(WeekFreshSongsItem(w, scope, ctx)) { Content() } }
        }
        portal.value?.let { p -> item { MeloHomeInfoItem(p) } }
    }
    // The dialog closes first. A null or blank name creates nothing, and any other name is trimmed
    // before createPlaylistAndNotify runs in the background.
    if (naming) NameDialog("Новый плейлист", "") { name ->
        naming = false
        if (!name.isNullOrBlank()) act(scope, ctx) { createPlaylistAndNotify(onPlaylist, name.trim()) }
    }
}

/** Упоминание в эфирном чате: открывает чат на этом сообщении. */
@Composable
private fun MentionRow(m: Mention) = Row(
    Modifier.fillMaxWidth().clickable { Nav.clear(); Hangout.part.value = 0; currentTab.value = 2; Chat.jump.value = m.id }
        .padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The dot is accent for unread mentions. A tap on the row clears the navigation stack, sets
    // Hangout.part to 0 and currentTab to 2, then sets Chat.jump to this message id.
    Box(Modifier.size(8.dp).clip(CircleShape).background(if (m.unread) accent else ink2))
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
        Text(m.author, color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(m.body, color = haze, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    Text(fanWhen(m.at), color = haze2, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
}

/** Песни карточек — в очередь [name], с карточки [index]. */
internal suspend fun playCards(name: String, cards: List<Card>, index: Int) {
    // The catalog call runs first, then Library.tracks maps the card ids to tracks.
    Library.catalog()
    val ts = Library.tracks(cards.map { it.id })
    // The start index is looked up by id in the resolved list, not taken from the card index.
    // Example: cards a, b, c with c tapped and tracks a, c give index 1; if c is missing, −1 is
    // raised to 0 and play starts from the first track.
    Hub.playQueue(name, ts, ts.indexOfFirst { it.id == cards[index].id }.coerceAtLeast(0))
}

/** «Мне нравится» по порядку, с первой. */
internal suspend fun playLikedFirst() = Hub.playQueue("Мне нравится", Library.likedTracks(), 0)

/** Шапка страницы внутри кабинета: «назад» возвращает на главную. */
@Composable
private fun PageBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
) {
    // Back calls the given callback instead of Nav.back, so it only changes the cabinet's page.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = paper) }
    Text(title, Modifier.weight(1f), color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    actions()
}

@Composable
private fun LikesPage(onBack: () -> Unit) {
    val liked by Library.liked.collectAsState()
    var list by remember { mutableStateOf<List<Track>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    // Reruns whenever the liked set changes or retry is bumped. The previous list is kept while
    // reloading, so the error button shows only when nothing has loaded yet.
    LaunchedEffect(liked, retry) {
        failed = false
        runCatching { Library.likedTracks() }.onSuccess { list = it }.onFailure { failed = true }
    }
    Column(Modifier.fillMaxSize()) {
        PageBar("Мне нравится", onBack)
        val ts = list
        // Tapping retry increments a key of the effect above, which runs the load again.
        if (ts == null && failed) TextButton(onClick = { retry++ }, modifier = Modifier.padding(16.dp)) {
            Text("Не удалось загрузить. Повторить", color = accent, fontSize = 14.sp)
        }
        else if (ts == null) Loading()
        else LazyColumn(Modifier.fillMaxSize(), rememberToTopList()) {
            if (ts.isEmpty()) item { Hint("Пока пусто") }
            else {
                item { LikesPageButtons(ts) }
                item { LikesPageOfflineBar(ts) }
                // Rows are keyed by track id and numbered from 1; a tap queues the whole liked
                // list starting at that row.
                itemsIndexed(ts, key = { _, t -> t.id }) { i, t -> PageRow(t, i + 1) { Hub.playQueue("Мне нравится", ts, i) } }
            }
        }
    }
}

@Composable
private fun PlaylistPage(id: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pls by Library.playlists.collectAsState()
    var all by remember { mutableStateOf<List<Track>?>(null) }
    // Runs once. all becomes non-null only after the catalog loads, and until then ts stays null
    // and Loading is shown.
    LaunchedEffect(Unit) { runCatching { Library.catalog() }.onSuccess { all = it } }
    val menu = remember { mutableStateOf(false) }
    val rename = remember { mutableStateOf(false) }
    val del = remember { mutableStateOf(false) }
    // If the playlists list holds no entry with this id, the page draws nothing, not even the bar.
    val p = pls.firstOrNull { it.id == id } ?: return
    // all serves only as a readiness gate: the tracks come from Library.tracks for the playlist's
    // ids, recomputed when the playlist or all changes.
    val ts = remember(p, all) { if (all == null) null else Library.tracks(p.trackIds) }
    Column(Modifier.fillMaxSize()) {
        PageBar(p.name, onBack) {
            Box {
                IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "Меню", tint = haze) }
                DropdownMenu(menu.value, onDismissRequest = { menu.value = false }) { PlaylistPageMenuContent(menu, rename, del) }
            }
        }
        if (ts == null) Loading()
        else LazyColumn(Modifier.fillMaxSize(), rememberToTopList()) {
            item {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    PlCover(p.trackIds, 96.dp)
                    Spacer(Modifier.width(14.dp))
                    // The count is taken from trackIds, not from the resolved tracks in ts.
                    Text(plural(p.trackIds.size, "песня", "песни", "песен"), color = haze, fontSize = 14.sp)
                }
            }
            if (ts.isEmpty()) item { Hint("Пусто: «＋ Плейлист» есть у каждой песни") }
            else {
                item { PlaylistPlayButtons(p, ts) }
                item { PlaylistOfflineBar(ts) }
                // Unlike on the liked page, rows here are keyed by position; a tap queues the
                // playlist under its name from that row.
                itemsIndexed(ts) { i, t -> PageRow(t, i + 1) { Hub.playQueue(p.name, ts, i) } }
            }
        }
    }
    if (rename.value) NameDialog("Название плейлиста", p.name) { name ->
        rename.value = false
        // A blank name keeps the old one, and any other name is trimmed before
        // renamePlaylistAction runs in the background.
        if (!name.isNullOrBlank()) act(scope, ctx) { renamePlaylistAction(p, name.trim()) }
    }
    if (del.value) AlertDialog(
        onDismissRequest = { del.value = false },
        confirmButton = { PlaylistDeleteButton(scope, ctx, p, onBack, del) },
        dismissButton = { TextButton(onClick = { del.value = false }) { Text(Strings.cancel) } },
        title = { Text("Удалить «${p.name}»?", color = paper) },
        containerColor = ink1,
    )
}

/** Песня в списке страницы: номер, обложка (к странице песни), название и автор; нажатие — слушать с неё. */
@Composable
private fun PageRow(t: Track, n: Int, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text("$n", color = haze2, fontSize = 14.sp, modifier = Modifier.width(30.dp))
    // The cover has its own click that opens the song page, and a tap on the rest of the row plays
    // from this song.
    AsyncImage(t.cover, "Страница песни", Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(ink2).clickable { Nav.song(t.id) },
        contentScale = ContentScale.Crop)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Text(t.title, color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(t.author, color = haze, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
