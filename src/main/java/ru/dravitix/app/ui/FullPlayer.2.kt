package ru.dravitix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source
import ru.dravitix.app.player.isAir
import kotlin.math.abs

object FullPlayer {
    var open = MutableStateFlow(false)

    /** Открыть плеер сразу на второй странице; сбрасывается при показе плеера. */
    var lyricsFirst = false
}

/** Караоке-слова одного куплета для синхро. */
data class VerseSync(val lines: List<String>, val words: List<WTok>, val lineStarts: List<Int>)

/** Полноэкранный плеер. */
@Composable
fun FullPlayerHost() {
    val openV by FullPlayer.open.collectAsState()
    val hub by Hub.state.collectAsStateWithLifecycle()
    if (!openV) return
    // без источника плеер закрывается
    if (hub.source == null) {
        // Closing is done in an effect rather than during composition, so the flag flips once
        // after this frame. The next recomposition then returns at the open check above.
        LaunchedEffect(Unit) { FullPlayer.open.value = false }
        return
    }
    BackHandler { FullPlayer.open.value = false }

    val track = hub.track
    /**
     * The null case returned above, so this cannot throw here.
     */
    val src = hub.source!!
    val air = src.isAir
    val scanMode = src is Source.Scan
    val me by Session.me.collectAsState()
    val liked by Library.liked.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // две страницы
    val pager = rememberPagerState(initialPage = if (FullPlayer.lyricsFirst) 1 else 0) { 2 }
    /**
     * The reset runs after the initial page was chosen, so the next opening starts on the first
     * page unless the flag is set again.
     */
    LaunchedEffect(Unit) { FullPlayer.lyricsFirst = false }

    // караоке-текст трека
    var kar by remember(track?.id) { mutableStateOf<Kar?>(null) }
    LaunchedEffect(track?.id) {
        if (track == null) return@LaunchedEffect
        // A network error or a non-object response is swallowed, and kar stays null.
        runCatching { Api.call("/api/tracks/${track.id}") as JSONObject }
            .onSuccess { kar = karaoke(it) }
    }
    val (pos, dur) = rememberProgress()
    var commentsOpen by remember { mutableStateOf(false) }
    // число комментариев для плашки «Комментарии»
    var cmtCount by remember(track?.id) { mutableStateOf<Int?>(null) }
    LaunchedEffect(track?.id) {
        if (track == null) return@LaunchedEffect
        runCatching { Api.call("/api/tracks/${track.id}/comments") as JSONObject }
            .onSuccess { cmtCount = it.optJSONArray("comments")?.length() }
    }
    val bars = rememberSpectrum(track?.id, hub.playing)

    // ── тяга ──
    val drag = remember { Animatable(0f) }
    val density = LocalDensity.current
    val thresholdPx = with(density) { 110.dp.toPx() }
    val flyOff = with(density) { 900.dp.toPx() }
    /**
     * The skip is issued first, then the page jumps off screen by flyOff and snaps back after a
     * pause. Air sources pause 120 ms, others 360 ms.
     */
    fun swipe(next: Boolean) = scope.launch {
        if (next) { Hub.skip(+1, user = true); drag.snapTo(flyOff) } else { Hub.skip(-1, user = true); drag.snapTo(-flyOff) }
        delay(if (air) 120L else 360L)
        drag.snapTo(0f)
    }
    /**
     * Each drag event adds its delta to the current offset, so the offset is the total travel
     * since the gesture began.
     */
    suspend fun dragBy(dy: Float) = drag.snapTo(drag.value + dy)
    suspend fun animateBack() =
        drag.animateTo(0f, androidx.compose.animation.core.tween(240,
            easing = androidx.compose.animation.core.EaseOutCubic))
    fun close() {
        FullPlayer.open.value = false
    }

    /**
     * Indices are zero-based and shown one-based. For example, index 0 of 12 tracks reads "1 /
     * 12".
     */
    val rowText = when (src) {
        is Source.Queue -> "${src.index + 1} / ${src.tracks.size}"
        is Source.Scan -> "СКАНЕР · ${src.index + 1} / ${src.tracks.size}"
        is Source.Mood -> (if (src.air) "● MD · МУД " else "МУД · ") + src.level
        else -> "● В ЭФИРЕ"
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black).clickableNoRipple {}
            // вертикальная тяга: за порогом — смена трека, иначе возврат на место
            .pointerInput(air) {
                // Keyed by air, so the detector restarts when the source type changes and swipe()
                // uses the matching pause.
                detectVerticalDragGestures(
                    onDragEnd = {
                        val dy = drag.value
                        when { dy < -thresholdPx -> swipe(true); dy > thresholdPx -> swipe(false); else -> scope.launch { animateBack() } }
                    },
                    onDragCancel = { scope.launch { animateBack() } }
                ) { ch, amt -> ch.consume(); scope.launch { dragBy(amt) } }
            }
    ) {
        HorizontalPager(pager, Modifier.fillMaxSize()
            .graphicsLayer {
                translationY = drag.value
                // Fades with distance, but never below 0.3 opacity. For example, a 450 dp drag of
                // 900 dp gives alpha 0.5, and any drag of 630 dp or more gives 0.3.
                alpha = 1f - (abs(drag.value) / flyOff).coerceIn(0f, 0.7f)
            }) { page ->
            FullPlayerPage(track, rowText, me, scope, ctx, pager, bars, pos, dur, hub, liked, cmtCount, { commentsOpen = true }, kar)
        }
        // ── Комментарии трека — выезжают поверх этого же окна, не переключая страницы ──
        if (commentsOpen && track != null) {
            ModalBottomSheet(onDismissRequest = { commentsOpen = false }, containerColor = ink1) {
                Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
                    // A count of zero or null shows the bare title with no " · n" suffix.
                    Text("Комментарии" + (cmtCount?.takeIf { it > 0 }?.let { " · $it" } ?: ""),
                        color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(track.title, color = haze2, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(bottom = 10.dp))
                    // The sheet reports its own count back, so the header and the page button stay
                    // in step with what it loaded.
                    SongComments(trackId = track.id, onCount = { cmtCount = it })
                }
            }
        }
        // закрыть (свернуть) — ✕ на любой странице
        Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 8.dp, end = 12.dp)
            .size(44.dp).clip(CircleShape).background(Color.Black.copy(0.45f))
            .border(1.dp, Color.White.copy(0.18f), CircleShape)
            .clickable { close() }, contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Close, contentDescription = "Свернуть", tint = paper, modifier = Modifier.size(24.dp))
        }
        // ▶ поверх, пока воспроизведение стоит
        if (!hub.playing) {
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
                // Two dots, matching the pager's fixed page count of 2.
                repeat(2) { i ->
                    Box(Modifier.size(7.dp).clip(CircleShape)
                        .background(if (pager.currentPage == i) paper else Color.White.copy(0.30f)))
                }
            }
            // Seeking is off for air and scanner sources. The page's own bar below enables it only
            // for queue sources.
            SeekBar(pos, dur, enabled = !air && !scanMode, modifier = Modifier.padding(horizontal = 14.dp), height = 30.dp)
        }
    }
}

/** Страница плеера внутри пейджера. */
@Composable
private fun FullPlayerPage(
    track: Track?, rowText: String, me: String, scope: kotlinx.coroutines.CoroutineScope,
    ctx: android.content.Context, pager: androidx.compose.foundation.pager.PagerState,
    bars: SpecLive, pos: Long, dur: Long, hub: HubState, liked: Set<Int>,
    cmtCount: Int?, onComments: () -> Unit, kar: Kar?
) {
    val cover = getCoverUrl(track)
    // Keyed by track id, so an open info sheet closes when the track changes.
    var showInfo by remember(track?.id) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // Фон — размытая обложка
        if (cover != null) {
            // Without a cover URL the background is just the gradient over black.
            AsyncImage(cover, null, Modifier.fillMaxSize().blur(48.dp),
                contentScale = ContentScale.Crop, alpha = 0.55f)
        }
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(
            Color.Black.copy(0.35f), Color.Black.copy(0.15f), Color.Black.copy(0.80f)
        ))))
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
                Spectrum(bars, Modifier.fillMaxWidth().align(Alignment.TopCenter))
                // The 40 dp top padding places the buttons over the lower part of the spectrum,
                // since both sit in one Box.
                Row(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    IconButton({ Hub.prev() }) { Icon(Icons.Filled.SkipPrevious, "Назад", tint = Color.White, modifier = Modifier.size(38.dp)) }
                    IconButton({ Hub.toggle() }) { Icon(if (hub.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Плей", tint = Color.White, modifier = Modifier.size(58.dp)) }
                    IconButton({ Hub.skip(+1, user = true) }) { Icon(Icons.Filled.SkipNext, "Вперёд", tint = Color.White, modifier = Modifier.size(38.dp)) }
                }
            }
            SeekBar(pos, dur, enabled = hub.source is Source.Queue, modifier = Modifier.padding(vertical = 10.dp))
            // лайк + добавить в плейлист
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 6.dp)) {
                // Liked holds track ids. With no track or no id, the button shows as not liked and
                // is disabled.
                val isLiked = track?.id != null && track.id in liked
                Text(if (isLiked) "♥ 1" else "♥", color = if (isLiked) Color(0xFFE8457A) else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable(enabled = track?.id != null) { scope.launch { if (me.isNotBlank()) Library.toggleLike(track!!.id) else ctx.appToast("Войди в Suno, чтобы лайкать") } }
                        .padding(horizontal = 16.dp, vertical = 8.dp))
                Text("＋ Плейлист", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable(enabled = track != null) { scope.launch { if (track != null) PlaylistPicker.open(track.id) } }
                        .padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // информация и комментарии
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 8.dp)) {
                Text("ⓘ", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable { showInfo = true }.padding(horizontal = 16.dp, vertical = 8.dp))
                Text("Комментарии" + (cmtCount?.takeIf { it > 0 }?.let { " · $it" } ?: ""),
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.12f)).border(1.dp, Color.White.copy(0.16f), RoundedCornerShape(50))
                        .clickable { onComments() }.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // The notice shows only for a track with a non-blank URL whose holdingDebt list is not
            // empty.
            if (track != null && track.url.isNotBlank() && holdingDebt(track).isNotEmpty()) {
                Text("Пока слушать можно")
            }
            // подсказка по жестам
            Text("влево — следующая · вправо — предыдущая · свайп вниз — свернуть", color = Color.White.copy(0.34f), fontSize = 10.sp,
                modifier = Modifier.padding(top = 6.dp))
            } // колонка
            if (showInfo) InfoSheet(track) { showInfo = false }
        }
    }
}
