/*
 * Shows a full-screen vertical pager over a list of tracks and keeps it in step with the player.
 * Feed.show publishes an Open value to a StateFlow; FeedHost draws nothing while it is null, and
 * the back button, close arrow and navigation taps set it back to null. The settled page starts
 * the Hub queue under a name built from the feed name, and when Hub's track changes within that
 * same queue the pager scrolls to it, so swiping and player skips drive each other. Each page
 * loads its own karaoke lines and shows either them or the cover, beside a column of like, text,
 * play, donate, similar and menu buttons.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.net.Track
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.JoinInner
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Subject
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
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Library
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source

/**
 * Открытая лента: название, список треков и стартовая позиция.
 */
object Feed {
    data class Open(val name: String, val tracks: List<Track>, val start: Int)
    val open = MutableStateFlow<Open?>(null)
    fun show(name: String, tracks: List<Track>, start: Int = 0) {
        /**
         * show never publishes an empty list, so the pager always gets at least one page from it;
         * start is passed on unchanged.
         */
        if (tracks.isNotEmpty()) open.value = Open(name, tracks, start)
    }
}

/** Караоке есть, только если у него есть хотя бы одна строка. */
private fun singable(k: Kar?): Boolean = k != null && k.lines.isNotEmpty()

@Composable
fun FeedHost() {
    // Returns without drawing anything while no feed is open.
    val state = Feed.open.collectAsState().value ?: return
    val hub by Hub.state.collectAsStateWithLifecycle()
    val me by Session.me.collectAsState()
    val liked by Library.liked.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page count lambda reads state.tracks, while state.start only sets the first page; a
    // later Open with a new start does not move a pager that is already remembered.
    val pager = rememberPagerState(state.start) { state.tracks.size }
    // This string is the queue identity: both effects compare Source.Queue.name with it to decide
    // whether the player is on this feed, so two feeds with the same name count as one queue.
    val name = "Лента · ${state.name}"
    // Системная «назад» закрывает ленту.
    BackHandler { Feed.open.value = null }

    // Осевшая страница становится текущим треком очереди Hub.
    LaunchedEffect(pager.settledPage) {
        // Also runs on first composition for the start page, so opening the feed starts playback
        // unless the player is already on that track in this queue.
        val target = state.tracks[pager.settledPage]
        // The queue is restarted only when the settled track differs or the player is not on this
        // feed's queue, so settling on the playing track does not restart it.
        if (hub.track?.id != target.id || (hub.source as? Source.Queue)?.name != name) {
            Hub.playQueue(name, state.tracks, pager.settledPage)
        }
    }
    // Если трек этой очереди сменился в плеере, лента догоняет его скроллом.
    LaunchedEffect(hub.track?.id) {
        // Scrolls only when the new track is in this feed, is not the current page, and the player
        // is on this feed's queue; a matching id from another source is ignored through the name
        // check.
        val idx = state.tracks.indexOfFirst { it.id == hub.track?.id }
        if (idx >= 0 && idx != pager.currentPage && (hub.source as? Source.Queue)?.name == name) {
            pager.animateScrollToPage(idx)
        }
    }

    // pos and dur feed the karaoke view and seek bar, which appear only on the current page.
    val (pos, dur) = rememberProgress()
    // One flag serves the whole feed, so turning text off keeps covers on the following tracks as
    // well.
    var showText by remember { mutableStateOf(true) }

    // Пустой клик не пропускает касания к экрану под лентой.
    Box(Modifier.fillMaxSize().background(Color.Black).clickableNoRipple { }) {
        VerticalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
            key = { state.tracks[it].id },
        ) { page ->
            val track = state.tracks[page]
            val isCurrent = page == pager.currentPage
            // Lyrics are remembered per track id and loaded once per id; with
            // beyondViewportPageCount 1 the neighbouring page loads too, so the next track's lines
            // are often ready before it settles.
            var lyrics by remember(track.id) { mutableStateOf<Kar?>(null) }
            LaunchedEffect(track.id) { if (lyrics == null) lyrics = loadKaraoke(track.id) }
            val hasLyrics = singable(lyrics)
            // The shown count corrects track.votes by the local liked set: votes 10 with voted
            // false but now liked shows 11, voted true but no longer liked shows 9, otherwise 10.
            val isLiked = liked.contains(track.id)
            val likedStyle = if (isLiked) accent else paper

            // A tap toggles playback only on the current page; taps on a neighbour still visible
            // mid-swipe do nothing.
            Box(Modifier.fillMaxSize().clickableNoRipple { if (isCurrent) Hub.toggle() }) {
                // Фон — размытая обложка (размытие доступно с API 31).
                AsyncImage(
                    model = track.cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                        .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(30.dp) else Modifier),
                    contentScale = ContentScale.Crop,
                    alpha = 0.5f)
                // Lyrics replace the centred cover only on the current page, with text enabled and
                // at least one line; hasLyrics is false for null, so lyrics is non-null inside
                // this branch.
                if (isCurrent && showText && hasLyrics) {
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                    Box(Modifier.fillMaxSize().statusBarsPadding()
                        .padding(start = 22.dp, top = 60.dp, end = 72.dp, bottom = 190.dp)) {
                        KaraokeView(lyrics!!, pos, dur, false, false)
                    }
                } else {
                    AsyncImage(
                        model = track.cover,
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 36.dp)
                            .fillMaxWidth().clip(RoundedCornerShape(18.dp)),
                        contentScale = ContentScale.FillWidth)
                }
                // Читаемость инфо-плашки снизу.
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(260.dp)
                    .background(Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)))))

                // Инфо-плашка снизу слева; справа оставлено место под колонку кнопок.
                Column(Modifier.align(Alignment.BottomStart).navigationBarsPadding()
                    .padding(start = 18.dp, end = 80.dp, bottom = 28.dp)) {
                    MarqueeText(track.title, paper, 22.sp, Modifier.clickableNoRipple {
                            Feed.open.value = null; Nav.song(track.id) }, FontWeight.Bold)
                    Text(track.author,
                        modifier = Modifier.padding(top = 2.dp)
                            .clickableNoRipple { Feed.open.value = null; Nav.author(track.handle) },
                        color = haze, fontSize = 16.sp)
                    // Blank genre and subgenre are dropped and at most three style tags follow;
                    // e.g. genre "rock", blank subgenre and five tags give four items joined by "
                    // · ".
                    val tags = (listOf(track.genre, track.subgenre).filter { it.isNotBlank() }
                        + track.styleTags.take(3))
                    if (tags.isNotEmpty()) Text(tags.joinToString(" · "),
                        modifier = Modifier.padding(top = 4.dp), color = haze2, fontSize = 13.sp,
                        maxLines = 1)
                    // The seek bar needs a positive duration, so it stays hidden until the player
                    // reports one.
                    if (isCurrent && dur > 0) SeekBar(pos, dur, true,
                        modifier = Modifier.padding(top = 4.dp),
                        trackColor = Color.White.copy(alpha = 0.2f))
                }

                // Колонка кнопок справа.
                Column(Modifier.align(Alignment.BottomEnd).navigationBarsPadding()
                    .padding(end = 10.dp, bottom = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Нравится; без входа ведёт на вкладку профиля.
                    FeedBtn(if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        (track.votes + if (isLiked && !track.voted) 1 else if (!isLiked && track.voted) -1 else 0).toString(),
                        likedStyle) {
                        // Without a signed-in user the like closes the feed, clears navigation and
                        // sets currentTab to 4, which the comment above calls the profile tab.
                        if (me == null) {
                            Feed.open.value = null
                            Nav.clear()
                            currentTab.value = 4
                        } else {
                            // Cancellation is rethrown so the scope can cancel normally; any other
                            // failure shows its message in a short toast.
                            scope.launch { runCatching { Library.vote(track.id) }
                                .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() } }
                        }
                    }
                    // Текст или обложка.
                    if (hasLyrics) FeedBtn(Icons.Filled.Subject,
                        if (showText) "Текст" else "Обложка",
                        if (showText) accent else paper) { showText = !showText }
                    // Пауза/плей.
                    FeedBtn(if (isCurrent && hub.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        "", paper) { if (isCurrent) Hub.toggle() }
                    // The donate circle appears only when donateFirst returns a link; the click
                    // passes the track's author id and track id to DonCache.open with source
                    // "app".
                    val don = donateFirst(track)
                    if (don != null) BearCircle(50.dp) {
                        DonCache.open(ctx, don, track.userId, track.id, "app") }
                    FeedBtn(Icons.Filled.JoinInner, "Похожие", paper) {
                        // Clears the feed before navigating so the similar-tracks screen is not
                        // hidden behind the full-screen overlay.
                        Feed.open.value = null; Nav.open(Screen.Similar(track.id, track.title)) }
                    // Меню трека.
                    FeedBtn(Icons.Filled.MoreVert, "", paper) { TrackSheet.show(track) }
                }
            }
        }

        // Шапка поверх ленты: откуда очередь и счётчик.
        Row(Modifier.statusBarsPadding().padding(start = 6.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Clearing Feed.open removes all of FeedHost's content on the next composition, the
            // same as the back handler.
            IconButton(onClick = { Feed.open.value = null }) { Icon(
                Icons.Filled.KeyboardArrowDown, contentDescription = "Закрыть", tint = paper) }
            Text("ЛЕНТА · ${state.name.uppercase()}", color = haze, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp, maxLines = 1)
            Spacer(Modifier.width(8.dp))
            // The counter is 1-based and follows currentPage, which changes mid-swipe; e.g. the
            // third of ten tracks shows 3 / 10.
            Text("${pager.currentPage + 1} / ${state.tracks.size}", color = haze2, fontSize = 12.sp)
        }
    }
}

/**
 * Round icon button with an optional caption; a blank label hides the caption and also leaves the
 * icon without a content description.
 */
@Composable
private fun FeedBtn(icon: ImageVector, label: String, tint: Color, click: () -> Unit) {
    Column(Modifier.clickableNoRipple(click), horizontalAlignment = Alignment.CenterHorizontally) {
        // RoundedCornerShape(50) is a percentage, so the 50 dp box is a full circle.
        Box(Modifier.size(50.dp).clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = label.ifBlank { null },
                tint = tint, modifier = Modifier.size(28.dp))
        }
        if (label.isNotBlank()) Text(label, color = paper, fontSize = 12.sp)
    }
}
