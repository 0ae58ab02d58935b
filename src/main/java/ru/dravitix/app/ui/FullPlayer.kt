/*
 * Implements a full-screen player overlay that a global open flag shows and hides, driven by the
 * player hub's state. FullPlayer.show picks the starting page and raises the flag. FullPlayerHost
 * collects that flag and Hub.state, fetches lyrics and the comment count for the current track,
 * and hosts a two-page pager: a controls page and a sing stage. A vertical drag on the pager
 * changes tracks. FeedSlide and SideBtn draw a track card with side actions, and SingStage,
 * SingLines and KaraokeView choose the current lyric line from timestamps or from the share of the
 * track already played.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.JoinInner
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Offline
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState
import ru.dravitix.app.player.Source
import ru.dravitix.app.player.isAir

/**
 * Process-wide switch for the overlay. FullPlayerHost collects open, and it reads lyricsFirst only
 * when it first creates the pager state, then resets it to false.
 */
object FullPlayer {
    /**
     * Writing false from anywhere (back press, the ✕ button, a missing source) removes the host's
     * content on the next recomposition.
     */
    val open = MutableStateFlow(false)
    var lyricsFirst: Boolean = false
    /**
     * Sets lyricsFirst before raising open, so the pager composed by that open starts on page 1
     * when lyrics is true.
     */
    fun show(lyrics: Boolean = false) {
        lyricsFirst = lyrics
        open.value = true
    }
}

/** Караоке-слова одного куплета для синхро. */
data class VerseSync(val lines: List<String>, val words: List<WTok>, val lineStarts: List<Int>)

/** Слово караоке и его время, с. */
data class WTok(val text: String, val at: Double)

/**
 * A null track gives null, and FullPlayerPage then skips the blurred background image.
 */
private fun getCoverUrl(t: Track?): String? = t?.cover

/** Обложка для плеера: у сохранённого офлайн трека — его файл. */
private fun trackCoverModel(t: Track?, src: Source?): String? =
    t?.let { Offline.saved.value[it.id]?.track?.cover ?: it.cover }

/**
 * A null or blank result makes FullPlayerPage leave out the artist line under the title.
 */
private fun artistLine(t: Track?): String? = t?.author

/** Заказать песню у автора чужой песни. */
private fun orderTarget(t: Track): Screen? =
    if (t.userId > 0 && t.userId != Api.uid()) Screen.Order(t.userId, t.author, t.id) else null

/** Полноэкранный плеер. */
@Composable
fun FullPlayerHost() {
    // Both flows are collected before the early return, so the host keeps observing them while
    // closed and reacts as soon as open turns true.
    val openV by FullPlayer.open.collectAsState()
    val hub by Hub.state.collectAsStateWithLifecycle()
    if (!openV) return
    // без источника плеер закрывается
    if (hub.source == null) {
        LaunchedEffect(Unit) { FullPlayer.open.value = false }
        return
    }
    // Registered only while the overlay is open and has a source, so back presses elsewhere are
    // not intercepted.
    BackHandler { FullPlayer.open.value = false }

    val track = hub.track
    // Cannot be null here because of the check above. Keeping it in a local lets the when below
    // smart-cast to each Source subtype.
    val src = hub.source!!
    // air and scanMode disable seeking in the bottom bar, and air also shortens the pause in swipe
    // from 360 ms to 120 ms.
    val air = src.isAir()
    val scanMode = src is Source.Scan
    val me by Session.me.collectAsState()
    val liked by Library.liked.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // две страницы
    val pager = rememberPagerState(initialPage = if (FullPlayer.lyricsFirst) 1 else 0) { 2 }
    // Runs after the pager has captured its initial page. A later plain open therefore starts on
    // the controls page even if lyricsFirst was true the time before.
    LaunchedEffect(Unit) { FullPlayer.lyricsFirst = false }

    // караоке-текст трека
    var kar by remember(track?.id) { mutableStateOf<Kar?>(null) }
    // Keyed on the track id. Changing tracks cancels a pending fetch, and remember(track?.id) has
    // already reset kar to null, so the previous track's lyrics never appear for the new one.
    LaunchedEffect(track?.id) {
        if (track == null) return@LaunchedEffect
        // A failed call, or a response that is not a JSONObject (the cast throws inside
        // runCatching), is dropped and leaves kar null. The stage then uses its no-lyrics layout.
        runCatching { Api.call("/api/tracks/${track.id}") as JSONObject }
            .onSuccess { kar = karaoke(it) }
    }
    // The same position and duration feed both pages and the bottom seek bar.
    val (pos, dur) = rememberProgress()
    var commentsOpen by remember { mutableStateOf(false) }
    // число комментариев для плашки «Комментарии»
    var cmtCount by remember(track?.id) { mutableStateOf<Int?>(null) }
    // cmtCount stays null if the call fails or the response has no comments array, and the labels
    // then show the bare title. The sheet's onCount callback later overwrites it.
    LaunchedEffect(track?.id) {
        if (track == null) return@LaunchedEffect
        runCatching { Api.call("/api/tracks/${track.id}/comments") as JSONObject }
            .onSuccess { cmtCount = it.optJSONArray("comments")?.length() }
    }
    // The same spectrum object drives the page's Spectrum and the stage's disc, ripples and corner
    // equalizers.
    val bars = rememberSpectrum(track?.id, hub.playing)

    // ── тяга ──
    val drag = remember { Animatable(0f) }
    val density = LocalDensity.current
    // A release past 110 dp in either direction changes the track. At density 2.75 that is 302.5
    // px.
    val thresholdPx = with(density) { 110.dp.toPx() }
    // The distance that throws the pager off-screen, and also the divisor for the fade. Alpha
    // reaches its floor of 0.3 once |drag| is 70% of it, 630 dp.
    val flyOff = with(density) { 900.dp.toPx() }
    // Skips first, then snaps the pager fully off-screen, waits 120 ms on air or 360 ms otherwise,
    // and snaps it back to 0 so the new track shows in place. next = true comes from an upward
    // drag and moves the content to +flyOff.
    fun swipe(next: Boolean) = scope.launch {
        if (next) { Hub.skip(+1, user = true); drag.snapTo(flyOff) } else { Hub.skip(-1, user = true); drag.snapTo(-flyOff) }
        delay(if (air) 120L else 360L)
        drag.snapTo(0f)
    }
    // Adds each raw drag delta to the current offset without animating. Every drag event launches
    // its own small coroutine for this.
    suspend fun dragBy(dy: Float) = drag.snapTo(drag.value + dy)
    // Used when a release stays under the threshold or the gesture is cancelled: a 240 ms ease-out
    // back to 0.
    suspend fun animateBack() =
        drag.animateTo(0f, androidx.compose.animation.core.tween(240,
            easing = androidx.compose.animation.core.EaseOutCubic))
    fun close() {
        FullPlayer.open.value = false
    }

    // For a Queue at index 0 of 12 tracks this reads «1 / 12». Any source other than Queue, Scan
    // or Mood falls through to the on-air label.
    val rowText = when (src) {
        is Source.Queue -> "${src.index + 1} / ${src.tracks.size}"
        is Source.Scan -> "СКАНЕР · ${src.index + 1} / ${src.tracks.size}"
        is Source.Mood -> (if (src.air) "● MD · МУД " else "МУД · ") + src.level
        else -> "● В ЭФИРЕ"
    }

    // The empty clickableNoRipple turns the whole black backdrop into a click target, so taps land
    // on the overlay.
    Box(
        Modifier.fillMaxSize().background(Color.Black).clickableNoRipple {}
            // вертикальная тяга: за порогом — смена трека, иначе возврат на место
            .pointerInput(air) {
                // The pointer block restarts when air changes, because air is its key. On release,
                // dy = -350 px against a 302.5 px threshold swipes to the next track, and dy =
                // +200 px animates back. Each drag change is consumed.
                detectVerticalDragGestures(
                    onDragEnd = {
                        val dy = drag.value
                        when { dy < -thresholdPx -> swipe(true); dy > thresholdPx -> swipe(false); else -> scope.launch { animateBack() } }
                    },
                    onDragCancel = { scope.launch { animateBack() } }
                ) { ch, amt -> ch.consume(); scope.launch { dragBy(amt) } }
            }
    ) {
        // Page 0 is the controls page and page 1 the sing stage. Both get the same progress,
        // spectrum and lyrics.
        HorizontalPager(pager, Modifier.fillMaxSize()
            .graphicsLayer {
                translationY = drag.value
                // drag is read inside graphicsLayer, so moving it redraws the layer without
                // recomposing the pages. Example: drag -450 px with flyOff 2475 px gives 1 - 0.18
                // = 0.82 alpha.
                alpha = 1f - (abs(drag.value) / flyOff).coerceIn(0f, 0.7f)
            }) { page ->
            if (page == 0) FullPlayerPage(track, rowText, me, scope, ctx, pager, bars, pos, dur, hub, liked, cmtCount, { commentsOpen = true }, kar)
            else SingStage(track, kar, bars, hub.playing, pos, dur)
        }
        // ── Комментарии трека — выезжают поверх этого же окна, не переключая страницы ──
        if (commentsOpen && track != null) {
            // Opens over the pager without changing page. Dismissing it only clears commentsOpen.
            ModalBottomSheet(onDismissRequest = { commentsOpen = false }, containerColor = ink1) {
                Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
                    // A count of null or 0 shows the bare title, and 7 shows «Комментарии · 7».
                    Text("Комментарии" + (cmtCount?.takeIf { it > 0 }?.let { " · $it" } ?: ""),
                        color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(track.title, color = haze2, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(bottom = 10.dp))
                    // SongComments reports its own count back, which updates both this title and
                    // the page's comments button.
                    SongComments(trackId = track.id, onCount = { cmtCount = it })
                }
            }
        }
        // Drawn after the pager and the sheet, so the drawer opened from the source row covers the
        // page.
        WhatDrawerHost()
        // закрыть (свернуть) — ✕ на любой странице
        Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 8.dp, end = 12.dp)
            .size(44.dp).clip(CircleShape).background(Color.Black.copy(0.45f))
            .border(1.dp, Color.White.copy(0.18f), CircleShape)
            .clickable { close() }, contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Close, contentDescription = "Свернуть", tint = paper, modifier = Modifier.size(24.dp))
        }
        // ▶ поверх, пока воспроизведение стоит
        if (!hub.playing) {
            // Shown on either page whenever playback is stopped. It toggles playback through Hub.
            Box(Modifier.align(Alignment.Center).size(82.dp)
                .clip(CircleShape).background(Color.Black.copy(0.55f))
                .border(1.dp, Color.White.copy(0.20f), CircleShape)
                .clickable { Hub.toggle() }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "Играть", tint = paper, modifier = Modifier.size(44.dp))
            }
        }
        // низ: кнопка сканера, точки страниц и полоса перемотки
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Only scan sources get this button. It hands playback to Hub.listenFull.
            if (scanMode) {
                Text("Слушать целиком",
                    modifier = Modifier.padding(bottom = 10.dp).clip(RoundedCornerShape(50)).background(accent)
                        .clickable { Hub.listenFull() }
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // Индикатор страниц
            androidx.compose.foundation.layout.Row(Modifier.padding(bottom = 8.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top) {
                // Two dots follow pager.currentPage, and the current one is drawn in paper.
                repeat(2) { i ->
                    Box(Modifier.size(7.dp).clip(CircleShape)
                        .background(if (pager.currentPage == i) paper else Color.White.copy(0.30f)))
                }
            }
            // Seeking is disabled for air and scan sources. The controls page has its own seek bar
            // that is enabled only for Queue sources.
            SeekBar(pos, dur, enabled = !air && !scanMode, modifier = Modifier.padding(horizontal = 14.dp), height = 30.dp)
        }
    }
}

/** Страница плеера внутри пейджера. */
@Composable
private fun FullPlayerPage(
    track: Track?, rowText: String, me: Me?, scope: kotlinx.coroutines.CoroutineScope,
    ctx: android.content.Context, pager: androidx.compose.foundation.pager.PagerState,
    bars: SpecLive, pos: Long, dur: Long, hub: HubState, liked: Set<Int>,
    cmtCount: Int?, onComments: () -> Unit, kar: Kar?
) {
    // The blurred background uses the plain cover, while the square cover goes through
    // trackCoverModel, which prefers the cover stored with an offline-saved entry.
    val cover = getCoverUrl(track)
    // Reset per track id, so the info sheet closes when the track changes.
    var showInfo by remember(track?.id) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // Фон — размытая обложка
        if (cover != null) {
            AsyncImage(cover, null, Modifier.fillMaxSize().blur(48.dp),
                contentScale = ContentScale.Crop, alpha = 0.55f)
        }
        // Dark gradient over the blurred cover, heaviest at the bottom where the buttons sit.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(
            Color.Black.copy(0.35f), Color.Black.copy(0.15f), Color.Black.copy(0.80f)
        ))))
        // The 52 dp top padding equals the host's ✕ button offset of 8 dp plus its 44 dp size, so
        // the source row starts below it.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(top = 52.dp, bottom = 58.dp, start = 28.dp, end = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // строка источника, открывает шторку «ЧЕ»
            Text(rowText, color = Color.White.copy(0.78f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp,
                modifier = Modifier.padding(bottom = 10.dp).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                    .clickable { WhatDrawer.open() }
                    .padding(horizontal = 14.dp, vertical = 6.dp))
            // Обложка — квадрат
            AsyncImage(trackCoverModel(track, hub.source), track?.title, Modifier.fillMaxWidth().aspectRatio(1f)
                .clip(RoundedCornerShape(28.dp)).background(Color.Black.copy(0.3f)).border(1.dp, Color.White.copy(0.12f), RoundedCornerShape(28.dp)),
                contentScale = ContentScale.Crop, error = ColorPainter(Color(0xFF14141C)))
            Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
            Column(
                // Название целиком, без «…»
                Modifier.fillMaxWidth().clip(RectangleShape).background(Color.Black.copy(0.50f), RoundedCornerShape(16.dp)).padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // No maxLines and Clip overflow, so a long title wraps in full instead of being
                // shortened.
                Text(track?.title ?: "—", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center, overflow = TextOverflow.Clip)
                val artists = artistLine(track)
                if (!artists.isNullOrBlank()) {
                    Text(artists!!, color = Color.White.copy(0.88f), fontSize = 15.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Спектр и кнопки
            Box(Modifier.fillMaxWidth()) {
                // Controls are drawn over the spectrum and pushed 40 dp down, so the bars show
                // above and behind them.
                Spectrum(bars, Modifier.fillMaxWidth().align(Alignment.TopCenter))
                Row(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ Hub.prev() }) { Icon(Icons.Filled.SkipPrevious, "Назад", tint = Color.White, modifier = Modifier.size(38.dp)) }
                    IconButton({ Hub.toggle() }) { Icon(if (hub.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Плей", tint = Color.White, modifier = Modifier.size(58.dp)) }
                    IconButton({ Hub.skip(+1, user = true) }) { Icon(Icons.Filled.SkipNext, "Вперёд", tint = Color.White, modifier = Modifier.size(38.dp)) }
                }
            }
            // Seeking here is allowed only for Queue sources.
            SeekBar(pos, dur, enabled = hub.source is Source.Queue, modifier = Modifier.padding(vertical = 10.dp))
            // лайк + добавить в плейлист
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 6.dp)) {
                // False whenever the track is null. Otherwise it checks membership in
                // Library.liked.
                val isLiked = track?.id != null && track.id in liked
                // When nobody is signed in, a tap shows a toast instead of calling
                // Library.toggleLike. The heart recolors only when the liked set flows back
                // through Library.liked.
                Text(if (isLiked) "♥ 1" else "♥", color = if (isLiked) Color(0xFFE8457A) else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable(enabled = track?.id != null) { scope.launch { if (me != null) Library.toggleLike(ctx, track!!) else ctx.toast("Войди в Suno, чтобы лайкать") } }
                        .padding(horizontal = 16.dp, vertical = 8.dp))
                // Disabled with no track. Otherwise it opens the playlist picker for this track's
                // id.
                Text("＋ Плейлист", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable(enabled = track != null) { scope.launch { if (track != null) PlaylistPicker.open(track.id) } }
                        .padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // информация и комментарии
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 8.dp)) {
                // Sets showInfo, which composes InfoSheet at the end of the column.
                Text("ⓘ", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable { showInfo = true }.padding(horizontal = 16.dp, vertical = 8.dp))
                // Uses the same count as the host, so it matches the sheet's title.
                Text("Комментарии" + (cmtCount?.takeIf { it > 0 }?.let { " · $it" } ?: ""),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable { onComments() }.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // подсказка по жестам
            Text("влево — следующая · вправо — предыдущая · свайп вниз — свернуть", color = Color.White.copy(0.34f), fontSize = 10.sp,
                modifier = Modifier.padding(top = 6.dp))
            } // колонка
            // The dismiss callback clears showInfo. The flag is also reset when the track id
            // changes.
            if (showInfo) InfoSheet(track) { showInfo = false }
        }
    }
}

/**
 * Top-level version used by the scope swipe extension below. Inside FullPlayerHost the local
 * close() shadows it.
 */
private fun close() { FullPlayer.open.value = false }

// Свайп по полному плееру: вверх — следующий трек, вниз — предыдущий.
// В радио песни не листаются: вниз закрывает плеер, вверх показывает короткий тост.
private fun CoroutineScope.swipe(
    radio: Boolean, ctx: Context, src: Source, off: Animatable<Float, AnimationVector1D>, far: Float, up: Boolean
) = launch {
    // Radio sources never change track here. A downward swipe closes the player, an upward one
    // shows a toast whose text depends on whether the source is Mood, and either way the offset
    // eases back to 0.
    if (radio) {
        if (!up) close()                       // свайп вниз = назад
        else Toast.makeText(ctx, if (src is Source.Mood) "Это радио настроения — песни в нём не листаются. Другое настроение — сдвиньте шкалу" else "Это общий эфир — песни в нём не листаются. Листать можно в Навигаторе, Топах и МУДе", Toast.LENGTH_SHORT).show()
        // просто вернуть плеер на место
        off.animateTo(0f)
        return@launch
    }
    // уход за экран, смена трека, въезд обратно с другой стороны
    off.animateTo(if (up) -far else far, tween(180))
    // The track changes while the pager is off-screen. It is then snapped to the opposite side and
    // slides in from there: an upward swipe exits to -far and re-enters from +far over 220 ms.
    if (up) Hub.next() else Hub.prevTrack()
    off.snapTo(if (up) far else -far)
    off.animateTo(0f, tween(220))
}

// The FeedSlide composable lays out one track card: cover, header, side buttons,
// title, author and tags.
@Composable
internal fun FeedSlide(track: Track?, header: String, open: Boolean, liked: Set<Int>,
                      canAdmin: Boolean, onLike: (Track) -> Unit,
                      onRemix: () -> Unit, onClose: () -> Unit,
                      myCommentCount: Int?, onComments: () -> Unit) {
    val ctx = LocalContext.current
    // Non-null only when the author id is positive and differs from the signed-in user's. Only
    // then does the gift button appear.
    val order = track?.let { orderTarget(it) }
    // Taps that no child button takes toggle playback.
    Box(Modifier.fillMaxSize().clickableNoRipple { Hub.toggle() }, contentAlignment = Alignment.TopStart) {
        // обложка на весь слайд
        AsyncImage(track?.cover, null,
            modifier = Modifier.fillMaxSize().background(ink), contentScale = ContentScale.Crop)
        // градиент сверху и снизу
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0f to Color.Black.copy(alpha = 0.35f), 0.18f to Color.Transparent,
            0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.88f))))
        // подпись вверху
        Text(header, modifier = Modifier.statusBarsPadding().padding(start = 18.dp, top = 18.dp),
            color = paper.copy(alpha = 0.72f), fontSize = 12.sp, fontFamily = mono)
        // With a null track the card shows only the cover area and the header, with no buttons or
        // info.
        if (track != null) {
            // правые кнопки
            Column(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 14.dp,
                bottom = 46.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val likedNow = track.id in liked
                // The count corrects the server tally for a local like not yet counted. votes 10
                // with voted false and now liked shows 11, and votes 10 with voted true and now
                // unliked shows 9.
                SideBtn(if (likedNow) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (likedNow) accent else paper,
                    (track.votes + when { likedNow && !track.voted -> 1; !likedNow && track.voted -> -1; else -> 0 }).toString(), null) { onLike(track) }
                SideBtn(Icons.Filled.Star, Color(0xFFFDE047), null, null) { Rate.open(track) }
                SideBtn(Icons.Filled.Mic, paper, null, null) { onRemix() }
                SideBtn(Icons.Filled.Add, paper, null, null) { TrackSheet.show(track) }
                SideBtn(Icons.Filled.Share, paper, null, null) { shareTrack(ctx, track) }
                // Optional. Like the other navigating buttons, it calls onClose before Nav.open,
                // so the card's host closes first.
                battleTarget(track)?.let {
                    SideBtn(null, paper, null, "⚔️") { onClose(); Nav.open(it) }
                }
                // Shown only when donateFirst returns data. That JSON is passed on to
                // openDonation.
                donateFirst(track)?.let { d -> BearCircle(46.dp, onClick = { openDonation(ctx, d, track) }) }
                SideBtn(Icons.Filled.JoinInner, paper, null, null) { onClose(); Nav.open(Screen.Similar(track.id, track.title)) }
                // A null count gives no label, because SideBtn draws text only for a non-null
                // label.
                SideBtn(Icons.Filled.ChatBubbleOutline, paper, myCommentCount?.toString(), null) { onComments() }
                order?.let { SideBtn(Icons.Filled.CardGiftcard, paper, null, null) { onClose(); Nav.open(it) } }
                // Shows a QR code for the track's relative path, with the title as its caption.
                SideBtn(Icons.Filled.QrCode2, paper, null, null) { Qr.show("/t/${track.id}", track.title) }
                Text("${track.plays} 🎧", color = paper.copy(alpha = 0.7f), fontSize = 12.sp, fontFamily = mono)
            }

            // инфо снизу
            Column(Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(start = 16.dp, end = 80.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Explicit tracks get a marker suffix. Tapping the title closes the host and opens
                // the song page.
                Text(track.title + if (track.explicit) "  (!)" else "",
                    modifier = Modifier.clickableNoRipple { onClose(); Nav.song(track.id) },
                    color = paper, fontSize = 20.sp, fontFamily = unbounded, fontWeight = FontWeight.ExtraBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 25.sp)
                // The whole row, avatar included, opens the author's page by handle.
                Row(Modifier.padding(top = 8.dp).clickableNoRipple { onClose(); Nav.author(track.handle) },
                    verticalAlignment = Alignment.CenterVertically) {
                    // The spacer is added only with an avatar, so a row without one starts flush
                    // with the name.
                    if (track.authorAvatar != null) {
                        AsyncImage(track.authorAvatar, null,
                            modifier = Modifier.size(22.dp).clip(RoundedCornerShape(50)).background(ink2),
                            contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(track.author, color = paper.copy(alpha = 0.82f), fontSize = 13.sp, fontFamily = mono,
                        maxLines = 1)
                }
                // теги: жанр, поджанр, стили, BPM, альбом
                val tags = listOf(track.genre, track.subgenre).filter { it.isNotBlank() } + track.styleTags.take(3)
                // The chip row appears if there is any tag, album or bpm. tags holds the non-blank
                // genre and subgenre and then at most three style tags, so indexes 0 and 1 are
                // genre and subgenre only when those are non-blank.
                if (tags.isNotEmpty() || track.album.isNotBlank() || track.bpm != null) {
                FlowRow(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    tags.forEachIndexed { i, t ->
                        Text(t, modifier = Modifier.clip(RoundedCornerShape(50))
                            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                            .background(Color.Black.copy(alpha = 0.25f))
                            .clickableNoRipple {
                                onClose()
                                // Index 0 is the genre only when it is non-blank. Index 1 is
                                // checked against the subgenre text because a blank genre shifts
                                // everything left. Example: genre blank, subgenre 'lofi', styles
                                // ['chill'] gives ['lofi','chill']: 'lofi' searches by free text,
                                // and 'chill' fails the subgenre match and also searches by free
                                // text.
                                when (i) {
                                    0 -> if (track.genre.isNotBlank()) Nav.open(Screen.Find(track.genre, null, null))
                                         else Nav.open(Screen.Find(null, null, t))
                                    1 -> if (track.subgenre.isNotBlank() && t == track.subgenre) Nav.open(Screen.Find(track.genre, track.subgenre, null))
                                         else Nav.open(Screen.Find(null, null, t))
                                    else -> Nav.open(Screen.Find(null, null, t))
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = paper, fontSize = 11.sp, fontFamily = mono, maxLines = 1)
                    }
                    // The tempo chip searches by bpm rounded to an integer, so 127.6 becomes 128.
                    if (track.bpm != null) {
                        Text(track.tempoLabel,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.25f))
                                .clickableNoRipple { onClose(); Nav.open(Screen.Find(bpm = Math.round(track.bpm!!.toDouble()).toInt())) }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = paper, fontSize = 11.sp, fontFamily = mono, maxLines = 1)
                    }
                    // The album screen gets the handle without a leading '@'.
                    if (track.album.isNotBlank()) {
                        Text("◉ ${track.album}",
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .border(1.dp, albumPink.copy(alpha = 0.6f), RoundedCornerShape(50))
                                .background(albumPink.copy(alpha = 0.15f))
                                .clickableNoRipple { onClose(); Nav.open(Screen.Album(track.handle.removePrefix("@"), track.album)) }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = paper, fontSize = 11.sp, fontFamily = mono, maxLines = 1)
                    }
                }
                }  // /if tags
            }
        }
    }
}

/**
 * Builds a plain-text send intent with title, author and a share link ending in the track id, and
 * shows it in a system chooser.
 */
internal fun shareTrack(context: Context, track: Track) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "${track.title} — ${track.author}\nhttps://share.example/t/${track.id}")
    }
    context.startActivity(Intent.createChooser(intent, "Поделиться"))
}

/**
 * Passes the author id and track id, together with the donation JSON, to DonCache.open.
 */
private fun openDonation(context: Context, json: JSONObject, track: Track) {
    DonCache.open(context, json, track.userId, track.id, "app")
}

/** Side action button: a glyph or an icon, with an optional mono label below. */
@Composable
internal fun SideBtn(vector: ImageVector?, tint: Color, label: String?, glyph: String? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // The fixed 48 dp width keeps a column of these buttons aligned whatever the label length.
    Column(
        Modifier
            .width(48.dp)
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.35f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph wins over the icon when both are given. With neither, only the label, if any,
        // is drawn.
        if (glyph != null) Text(glyph, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.size(22.dp))
        else if (vector != null) Icon(vector, null, tint = tint, modifier = Modifier.size(22.dp))
        if (label != null) Text(label, color = Paper, fontFamily = mono, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Negative input clamps to 0. 125 000 ms becomes 125 s, shown as «2:05». Hours are not split out,
 * so 3 725 000 ms shows «62:05».
 */
internal fun fmtTime(ms: Long): String {
    val s = (ms.coerceAtLeast(0L)) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/* =========================================================================
 * STAGE — обложка-блюр фон, диск, лирика, угловые эквалайзеры.
 * ========================================================================= */
@Composable
internal fun SingStage(track: Track?, kar: Kar?, live: SpecLive, playing: Boolean, pos: Long, dur: Long) {
    Box(
        Modifier
            .fillMaxSize()
            .background(ink)
            // ВСЯ сцена — тап = пауза/плей.
            .clickableNoRipple { Hub.toggle() },
    ) {
        // Размытая обложка на весь фон (блюр только на API 31+).
        AsyncImage(
            track?.cover, null,
            Modifier.fillMaxSize().then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(50.dp) else Modifier),
            contentScale = ContentScale.Crop, alpha = 0.35f
        )
        // Затемняющий градиент поверх обложки, чтобы текст читался.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(ink.copy(0.55f), ink.copy(0.78f), ink.copy(0.92f)))
            )
        )

        // The disk scales with the available width: at 400 dp it is 248 dp with lyrics and 296 dp
        // without.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Размер диска от ширины; в режиме текста меньше.
            val diskSize = maxWidth * if (kar != null) 0.62f else 0.74f
            val diskPx = LocalDensity.current.run { diskSize.toPx() }
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                    .padding(top = 58.dp, bottom = 34.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // В режиме текста — название/рег над диском компактно (без большого отступа).
                if (kar != null) TitleBlock(track)

                // Диск с кругами по центру.
                Box(Modifier.padding(top = if (kar != null) 14.dp else 40.dp), contentAlignment = Alignment.Center) {
                    // The radius argument is 1.3 times the disk radius divided by 1.52. For a 600
                    // px disk that is 300 / 1.52 × 1.3 ≈ 256.6 px.
                    Ripples(live, null, 1.3f * (diskPx / 2 / 1.52f), Modifier.size(diskSize))
                    // Drawn after Ripples inside the same centered box, so the disk sits on top of
                    // them.
                    DiscScene(live, track?.cover, playing, Modifier.size(diskSize))
                }

                // Обычный режим — фикс-зазор до названия (в text-режиме TitleBlock уже выше).
                if (kar == null) { Spacer(Modifier.height(22.dp)); TitleBlock(track) }

                // Лирика (когда есть текст) — блок под диском на оставшуюся высоту.
                if (kar != null) {
                    // The lyric box takes all remaining height through weight, which keeps the
                    // footer at the bottom.
                    Box(
                        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 22.dp),
                        contentAlignment = Alignment.Center
                    ) { SingLines(kar, pos, dur) }
                }

                // Подпись — в самом низу (без текста прижимаем к низу через растягивающий spacer).
                if (kar == null) Spacer(Modifier.weight(1f))
                // Without lyrics the weighted spacer above pushes this footer to the bottom. With
                // lyrics the weighted lyric box does.
                Text("musicapp.example", color = paper.copy(0.45f), fontSize = 14.sp,
                    fontFamily = unbounded)
            }

            // Угловые деко-эквалайзеры по четырём углам.
            CornerEq(live, true, false,
                Modifier.align(Alignment.TopStart)
                    .statusBarsPadding().padding(start = 20.dp, top = 72.dp))
            // All four corner equalizers share the live spectrum. The first flag is true for the
            // top pair, and the second is true for the right-hand pair.
            CornerEq(live, true, true,
                Modifier.align(Alignment.TopEnd)
                    .statusBarsPadding().padding(top = 72.dp, end = 20.dp))
            CornerEq(live, false, false,
                Modifier.align(Alignment.BottomStart)
                    .navigationBarsPadding().padding(start = 20.dp, bottom = 40.dp))
            CornerEq(live, false, true,
                Modifier.align(Alignment.BottomEnd)
                    .navigationBarsPadding().padding(end = 20.dp, bottom = 40.dp))
        }
    }
}

/**
 * A null track gives empty strings rather than a placeholder. The title wraps to at most two
 * lines, with an ellipsis after that.
 */
@Composable
internal fun TitleBlock(track: Track?) {
    Text(
        track?.title ?: "", color = paper, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = unbounded, textAlign = TextAlign.Center, lineHeight = 26.sp,
        maxLines = 2, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 30.dp)
    )
    Text(
        track?.author ?: "", color = paper.copy(alpha = 0.6f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
}

// Shows the lyric lines around the one being sung; the current line is picked by its
// timestamps when present, otherwise by the share of the track already played.
@Composable
internal fun SingLines(lyr: Kar, posMs: Long, durMs: Long) {
    // Timestamps are in seconds. The line is the last one timed at or before the position plus
    // 0.15 s, clamped to 0 before the first: times [0, 4.2, 9.0] at 4100 ms (4.25 s) gives index
    // 1. Without times it uses the played share: 90 s of 180 s with 20 lines gives 10. A zero
    // duration gives 0.
    val idx = lyr.times.let { t ->
        if (t != null) ((t.indexOfLast { it <= posMs / 1000.0 + 0.15 }).coerceAtLeast(0))
        else if (durMs > 0) ((posMs.toFloat() / durMs * lyr.lines.size).toInt().coerceIn(0, lyr.lines.lastIndex)) else 0
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A window of two lines before and three after the current one. Near either end the
        // out-of-range lines are skipped, so fewer lines show.
        for (off in -2..3) {
            val i = idx + off
            if (i !in 0..lyr.lines.lastIndex) continue
            // Opacity falls off with distance from the current line and animates as the window
            // moves.
            val col by animateColorAsState(
                when {
                    off == 0 -> paper
                    off == -1 -> paper.copy(alpha = .38f)
                    off == 1 -> paper.copy(alpha = .5f)
                    off == 2 -> paper.copy(alpha = .32f)
                    else -> paper.copy(alpha = .16f)
                }, label = "sl"
            )
            // Lines become tappable seek targets only when timestamps exist and the source is not
            // on air. The source is read from Hub.state.value directly, not from collected state.
            Text(
                lyr.lines[i], color = col,
                fontSize = if (off == 0) 22.sp else 19.sp,
                fontWeight = if (off == 0) FontWeight.Bold else FontWeight.SemiBold,
                textAlign = TextAlign.Center, lineHeight = if (off == 0) 28.sp else 24.sp,
                modifier = Modifier.padding(vertical = 4.dp)
                    .then(if (lyr.times != null && Hub.state.value.source?.isAir() != true) Modifier.clickableNoRipple { seekToLine(lyr.times, i) } else Modifier)
            )
        }
    }
}

/** Караоке-раскладка: прошедшие строки окрашены цветом акцента, будущие — серые,
 *  активная — крупнее. Автоскролл к текущей строке.
 *  Без таймкодов — равномерная оценка по длительности трека. */
@Composable
fun KaraokeView(k: Kar, position: Long, duration: Long, playing: Boolean, userScroll: Boolean = true) {
    val listState = rememberLazyListState()
    val t = k.times
    val pos = position / 1000.0
    // -1 when there are no timestamps or the position is before the first one. Nothing is then
    // highlighted as sung.
    val cur = t?.indexOfLast { it <= pos + 0.15 } ?: -1
    // Keeps two lines above the current one in view: current 5 scrolls to item 3.
    LaunchedEffect(cur) { if (cur >= 0) listState.animateScrollToItem(maxOf(cur - 2, 0)) }
    // The fallback estimate re-runs only when position/4000 changes, so 4 000 ms and 7 999 ms
    // share a key and scroll at most once per 4-second step.
    LaunchedEffect(t == null, position / 4000) {
        if (t == null && duration > 0) {
            val est = (position.toFloat() / duration * k.lines.size).toInt().coerceIn(0, k.lines.lastIndex)
            listState.animateScrollToItem(est)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 40.dp),
        userScrollEnabled = userScroll,
    ) {
        val lines = k.lines
        itemsIndexed(lines) { i, line ->
            val accent = MaterialTheme.colorScheme.primary
            val color by animateColorAsState(
                when {
                    // Without timestamps every line is white. With them, a paused current line
                    // also drops back to white.
                    t == null -> Color.White
                    i < cur -> accent
                    i == cur -> if (playing) accent else Color.White
                    else -> Color.Gray
                },
                label = "lineColor",
            )
            // The current line is larger, at 26 sp against 20 sp, so the list's item heights shift
            // as cur advances.
            Text(
                line,
                color = color,
                fontSize = if (i == cur) 26.sp else 20.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
            )
        }
    }
}
