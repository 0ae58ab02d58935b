package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.abs
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dravitix.app.player.Hub

// Единый просмотр аватарки: места клика зовут Zoom.avatar(...) / Zoom.photo(...) / Zoom.menu(...).
//
//  • avatar(uid, photo, name, handle, …) → открывает просмотр фото/видео.
//  • photo(url, name)                    → разовый просмотр без контекста.
//
// handle — автор, в профиль которого ведёт Nav.author. write — «написать автору».
object Zoom {
    data class Req(val photo: String?, val name: String, val video: String?,
                   val uid: Int, val handle: String? = null, val write: (() -> Unit)? = null)
    val open = MutableStateFlow<Req?>(null)
    // меню действий по аватарке
    val menu = MutableStateFlow<Req?>(null)

    // uid → URL видео-аватарки. Наполняется из state.avv.
    val avv = MutableStateFlow<Map<Int, String>>(emptyMap())
    fun fromState(o: JSONObject) {
        /**
         * Without an "avv" object the old map is kept; otherwise it is replaced whole, dropping
         * non-numeric keys and entries whose abs() gives null.
         */
        o.optJSONObject("avv")?.let { m ->
            avv.value = m.keys().asSequence()
                .mapNotNull { k -> k.toIntOrNull()?.let { it to abs(m.optString(k)) } }
                .mapNotNull { (id, u) -> u?.let { id to it } }.toMap()
        }
    }
    /** Есть ли у пользователя видео-аватар. */
    fun hasVideo(uid: Int): Boolean = uid > 0 && uid in avv.value

    /** Клик по аватару: открывает фото и/или видео. Возвращает false, если показать нечего. */
    fun avatar(uid: Int, photo: String?, name: String, handle: String? = null, write: (() -> Unit)? = null): Boolean {
        // Non-positive uids never get a video, matching hasVideo.
        val video = if (uid > 0) avv.value[uid] else null
        // A blank photo counts as absent, as elsewhere in this object.
        if (video == null && photo.isNullOrBlank()) return false
        open.value = Req(photo.takeUnless { it.isNullOrBlank() }, name, video, uid,
            handle = handle?.takeIf { it.isNotBlank() }, write = write)
        return true
    }

    /** Разовый просмотр одной картинки, без видео и uid. Нет URL — ничего не открывается. */
    fun photo(url: String?, name: String) {
        if (!url.isNullOrBlank()) open.value = Req(url, name, video = null, uid = 0, handle = null, write = null)
    }

    /** Меню аватарки: (→ фото) (→ видео) (написать) (→ профиль автора).
     *
     *  Свой аватар → без «написать» и без «→ профиль».
     *  Возвращает true, если было что показать (есть фото/видео/автор). */
    fun menu(uid: Int, photo: String?, name: String, handle: String? = null, write: (() -> Unit)? = null): Boolean {
        val video = if (uid > 0) avv.value[uid] else null
        val me = Session.me.value
        // With nobody signed in, no avatar counts as one's own.
        val isSelf = uid > 0 && me != null && me.id == uid
        // Свой аватар → ни «написать», ни перехода в профиль.
        val req = Req(photo.takeUnless { it.isNullOrBlank() }, name, video, uid,
            handle = if (isSelf) null else handle?.takeIf { it.isNotBlank() },
            write = if (isSelf) null else write)
        // Counts the offered choices; for example, an own avatar with only a photo leaves one, so
        // the viewer opens directly.
        val opts = listOfNotNull(req.video, req.photo, req.write, req.handle)
        when (opts.size) {
            0 -> return false
            // With one choice, the last branch runs only when handle is the sole non-null, so the
            // !! holds.
            1 -> when {
                // только фото или видео → сразу открываем просмотр
                req.video != null || req.photo != null -> open.value = req
                // нет фото/видео (только написать/профиль) → выполняем единственное действие сразу
                req.write != null -> req.write.invoke()
                else -> Nav.author(req.handle!!)
            }
            // 2+ → показать меню, юзер выбирает сам
            else -> menu.value = req
        }
        return true
    }
}

/**
 * Увеличенный просмотр аватарки: меню по нажатию на аватарку ([ZoomHost] → AvatarMenu),
 * окно с фото или круглой видеовизиткой и действия под ним.
 */

/** Обвести круглую аватарку рамкой, если uid есть в [avv]. */
fun Modifier.visitRing(uid: Int, avv: Map<Int, String>): Modifier {
    // A non-positive uid never gets the ring.
    if (uid <= 0 || !avv.containsKey(uid)) return this
    return this.border(2.dp, accent, CircleShape).padding(3.dp)
}

/** Меню по нажатию на аватарку: видеовизитка, фото, чат, страница автора. */
@Composable
private fun AvatarMenu(req: Zoom.Req) {
    val dismiss = { Zoom.menu.value = null }
    Dialog(onDismissRequest = dismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(ink1).padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                req.name,
                color = haze,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            )
            if (req.video != null)
                // The menu is closed before the zoom window opens, so the two dialogs never stack.
                MenuRow("🎥 Посмотреть видеовизитку") { dismiss(); Zoom.open.value = req }
            if (req.photo != null)
                // Setting video to null makes ZoomHost take the image branch, so the photo is
                // shown even when the person also has a video.
                MenuRow("🔍 Увеличить фото") { dismiss(); Zoom.open.value = req.copy(video = null) }
            req.write?.let { MenuRow("✉️ Написать в чате") { dismiss(); it() } }
            req.handle?.let { MenuRow("👤 Страница автора") { dismiss(); Nav.author(it) } }
        }
    }
}

@Composable
private fun MenuRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = paper,
        fontSize = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple(onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp),
    )
}

@Composable
fun ZoomHost() {
    // The menu and the zoom window come from separate states. The menu is drawn even when no zoom
    // is open.
    val m = Zoom.menu.collectAsState().value
    if (m != null) AvatarMenu(m)
    val req = Zoom.open.collectAsState().value ?: return
    // Keyed to req, so a new request starts unfailed. Once the video fails, the photo is shown in
    // its place.
    val failed = remember(req) { mutableStateOf(false) }     // видео или фото не загрузилось
    val close = { Zoom.open.value = null }
    // usePlatformDefaultWidth = false — чтобы окно не было узким, как обычный диалог.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color(0xEB05030A))
                .clickableNoRipple(close)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BoxWithConstraints(contentAlignment = Alignment.Center) {
                val frame = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight * 0.78f)
                    .clip(RoundedCornerShape(16.dp))
                // onGone is called from onPlayerError, which flips this branch to the photo.
                if (req.video != null && !failed.value) {
                    // The circle is at most 260dp and keeps 20dp clear on each side. With maxWidth
                    // 280dp it gets 240dp.
                    VisitCircle(req, minOf(260.dp, maxWidth - 40.dp)) { failed.value = true }
                } else {
                    AsyncImage(
                        model = req.photo,
                        contentDescription = req.name,
                        contentScale = ContentScale.Fit,
                        onState = { st -> if (st is AsyncImagePainter.State.Error) failed.value = true },
                        modifier = frame,
                    )
                }
            }
            if (req.name.isNotBlank())
                Text(req.name, color = paper, fontSize = 17.sp, fontFamily = unbounded, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 14.dp))
            ZoomActions(req)
            // The report link appears only while the video is actually showing.
            if (req.video != null && !failed.value) ReportLink(req)
            val hint = if (req.video != null && !failed.value) "Коснитесь круга — звук, мимо — закрыть"
                       else "Коснитесь, чтобы закрыть"
            Text(hint, color = paper.copy(alpha = 0.65f), fontSize = 13.sp,
                modifier = Modifier.padding(top = 18.dp))
        }
    }
}

/**
 * Круглая видеовизитка: сначала крутится по кругу без звука, по касанию играет
 * со звуком с начала; кольцо вокруг показывает, сколько проиграно.
 */
@Composable
internal fun VisitCircle(req: Zoom.Req, size: Dp, onGone: () -> Unit) {
    val ctx = LocalContext.current
    // Свой плеер, отдельный от общего.
    val player = remember(req.video) {
        ExoPlayer.Builder(ctx).build().apply {
            // The !! relies on VisitCircle only being called when req.video is non-null.
            setMediaItem(MediaItem.fromUri(req.video!!))
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE   // без звука крутится по кругу
            playWhenReady = true
            prepare()
        }
    }
    val hasAudio = remember { mutableStateOf(false) }
    val ringProgress = remember { mutableFloatStateOf(0f) }
    val playing = remember { mutableStateOf(false) }
    // ENDED is only reached in sound mode, because the muted loop uses REPEAT_MODE_ONE and never
    // ends; after one sounded pass the circle goes back to the muted loop from the start. Leaving
    // releases the circle's own player, so it does not keep decoding after the window closes.
    DisposableEffect(player) {
        val listener = VisitCirclePlayerListener(player, hasAudio, playing, onGone)
        player.addListener(listener)
        VisitCircleDisposable(player, listener)
    }
    // Доля проигранного — для кольца.
    LaunchedEffect(player) {
        while (true) {
            val d = player.duration
            // Before the duration is known, duration is not positive, so the ring stays empty. For
            // example, 1500 ms played of 6000 ms gives 0.25, a 90° arc.
            ringProgress.floatValue = if (d > 0) (player.currentPosition.toFloat() / d).coerceIn(0f, 1f) else 0f
            // The position is polled every 50 ms. The loop stops when the player key changes or
            // the circle leaves composition.
            delay(50)
        }
    }
    Box(
        Modifier
            .size(size)
            .clickableNoRipple {
                // The first tap switches from the muted loop to sound. Once sound is on, later
                // taps only pause or resume, without restarting.
                when {
                    hasAudio.value && player.isPlaying -> player.pause()
                    hasAudio.value -> player.play()
                    else -> {
                        Hub.player.pause()         // общий плеер замолкает, чтобы не звучать поверх визитки
                        hasAudio.value = true
                        player.volume = 1f
                        // Со звуком — один раз с начала, без повтора.
                        player.repeatMode = Player.REPEAT_MODE_OFF
                        // Sounded playback always starts from zero, whatever point the muted loop
                        // had reached.
                        player.seekTo(0)
                        player.play()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            factory = { c ->
                TextureView(c).also { player.setVideoTextureView(it) }
            },
            modifier = Modifier
                .size(size - 14.dp)
                .clip(CircleShape)
                .background(ink2),
        )
        // Бледное кольцо-подложка и поверх — дуга прогресса от верхней точки.
        Canvas(Modifier.size(size)) {
            val strokePx = 3.dp.toPx()
            // The arc is inset by half the stroke so the stroke stays inside the canvas. At 260dp
            // that is a 257dp arc placed at 1.5dp.
            val inset = strokePx / 2
            val arcSize = Size(this.size.width - strokePx, this.size.height - strokePx)
            drawArc(
                color = Color.White.copy(alpha = 0.14f),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = arcSize,
                style = Stroke(width = strokePx),
            )
            // -90° starts the progress arc at the top, and it grows clockwise.
            drawArc(
                color = accent,
                startAngle = -90f, sweepAngle = ringProgress.floatValue * 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = arcSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
        }
        when {
            // The sound badge is shown until sound has been turned on. The ▶ mark is shown only
            // while sounded playback is paused.
            !hasAudio.value -> Text(
                "🔊 Со звуком",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = size * 0.09f)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xC70A0713))
                    .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(50))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
            !playing.value -> Text(
                "▶",
                color = Color.White,
                fontSize = 26.sp,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0xB30A0713))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
}

/** Ссылка «пожаловаться на видео»: первое нажатие предупреждает, второе отправляет жалобу. */
@Composable
private fun ReportLink(req: Zoom.Req) {
    val me = Session.me.collectAsState().value ?: return
    // The link is hidden for unknown uids and for the viewer's own video.
    if (req.uid <= 0 || req.uid == me.id) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val armed = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    Text(
        if (!armed.value) "Пожаловаться на видео" else "Видео сразу скроется. Нажмите ещё раз, чтобы пожаловаться",
        color = paper.copy(alpha = 0.55f),
        fontSize = 12.5.sp,
        textDecoration = TextDecoration.Underline,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .padding(top = 8.dp)
            .clickableNoRipple {
                if (sent.value) return@clickableNoRipple
                // The first tap only arms the link and swaps in the warning text.
                if (!armed.value) { armed.value = true; return@clickableNoRipple }
                // sent is set before the request is launched, so further taps while it runs are
                // ignored.
                sent.value = true
                scope.launch { reportVideo(req, ctx, sent) }
            },
    )
}

/** Кнопки «написать в чате» и «страница автора» под увеличенной аватаркой. */
@Composable
private fun ZoomActions(req: Zoom.Req) {
    val me = Session.me.collectAsState().value
    if (req.write == null && req.handle == null) return
    // The buttons are also hidden while me is still null only if there are none to show. With me
    // unknown, they are shown.
    if (me != null && req.uid > 0 && req.uid == me.id) return // своя аватарка — кнопки не нужны
    Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The zoom window is closed before the action runs.
        req.write?.let { w -> ZoomPill("✉️ Написать в чате") { Zoom.open.value = null; w() } }
        req.handle?.let { h -> ZoomPill("👤 Страница автора") { Zoom.open.value = null; Nav.author(h) } }
    }
}

@Composable
private fun ZoomPill(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = paper,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(50))
            .clickableNoRipple(onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}
