/*
 * Draws a live picture that follows the music. rememberSpectrum fetches a track's per-frame band
 * bytes once and keeps them in specCache. A per-frame loop then maps the player position to a
 * frame and eases those bytes into a SpecLive. It also derives bass, punch, bass-hit times,
 * progress and a frame tick. DiscScene, Ripples, CornerEq and Spectrum only read those SpecLive
 * fields, so they show nothing until the loop has run.
 */
package ru.dravitix.app.ui

import android.util.Base64
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub

// Живая картинка под звук: спектр трека (GET /api/tracks/{id}/analysis, 16 полос на кадр)
// сводится к SpecLive по позиции плеера — диск, круги, угловые эквалайзеры, полоски.

private class SpecData(val bands: Int, val fps: Double, val n: Int, val data: ByteArray)

/**
 * Shared by every caller and keyed by track id. Entries are added here and never removed, so each
 * track is fetched at most once per process unless a fetch fails.
 */
private val specCache = HashMap<Int, SpecData>()

/**
 * Спектр трека [id] под позицию [posFn], пока [playing]; без данных (нет id, ошибка) полосы
 * стоят на нуле. [key] перезапускает слежение (по умолчанию — сам id).
 */
@Composable
fun rememberSpectrum(
    id: Int?, playing: Boolean, posFn: () -> Long = { Hub.player.currentPosition }, key: Any? = id,
): SpecLive {
    val live = remember(key) { SpecLive() }
    // Starting from the cache lets a revisited track skip the network call.
    var spec by remember(id) { mutableStateOf(id?.let { specCache[it] }) }
    LaunchedEffect(id) {
        // A null, zero or negative id, or data already held, means there is nothing to fetch.
        if (id == null || id <= 0 || spec != null) return@LaunchedEffect
        // Any failure, such as a network error, a missing "spectrum" object or bad base64, leaves
        // spec null, so the bands ease down to zero.
        runCatching {
            val s = Api.call("/api/tracks/$id/analysis").getJSONObject("spectrum")
            // A missing n reads as 0. The loop then treats the track as having no data and sets
            // the frame to -1.
            SpecData(s.optInt("bands", 16), s.optDouble("fps", 30.0), s.optInt("n"),
                Base64.decode(s.optString("data"), Base64.DEFAULT))
        }.onSuccess { specCache[id] = it; spec = it }
    }
    // Restarts on a new key, a play/pause change or newly arrived data. The old loop is cancelled
    // first.
    LaunchedEffect(key, playing, spec) {
        var lastBass = 0f
        while (true) {
            // Suspends until the next frame, so one pass runs per frame and now is that frame's
            // time.
            val now = withFrameMillis { it }
            val d = spec
            // For example, position 2500 ms at 30 fps gives frame 75. Positions past the end clamp
            // to the last frame.
            val f = if (d != null && d.n > 0) (posFn() / 1000.0 * d.fps).toInt().coerceIn(0, d.n - 1) else -1
            for (b in live.smooth.indices) {
                // Bytes are read unsigned, so 0xff gives 1.0. If the data has fewer bands than
                // smooth, the extra bands repeat the last one. An index past the array gives 0.
                val target = if (playing && f >= 0) (d!!.data.getOrElse(f * d.bands + minOf(b, d.bands - 1)) { 0 }.toInt() and 0xff) / 255f else 0f
                // Moves 35% of the way to the target per frame while playing, and 8% when paused,
                // so bars fall slowly. For example, 0.2 toward 1.0 becomes 0.48.
                live.smooth[b] += (target - live.smooth[b]) * if (playing) 0.35f else 0.08f
            }
            // Bass is the mean of the four lowest bands.
            val bass = (live.smooth[0] + live.smooth[1] + live.smooth[2] + live.smooth[3]) / 4f
            // Only a rise counts. For example, bass going from 0.30 to 0.40 gives punch 0.6, which
            // is above the 0.35 hit threshold.
            live.punch = (bass - lastBass).coerceAtLeast(0f) * 6f
            // удар баса — новый круг от диска
            if (playing && live.punch > 0.35f && (live.hits.lastOrNull() ?: 0L) < now - 180) live.hits.addLast(now)
            // Drops hits older than 1600 ms, the same lifetime Ripples uses. With hits at least
            // 180 ms apart, about nine can be held at once.
            while ((live.hits.firstOrNull() ?: now) < now - 1_600) live.hits.removeFirst()
            lastBass = bass
            live.bass = bass
            // For example, frame 75 of 300 gives 0.25. It never reaches 1, because f is at most
            // n-1.
            live.prog = if (d != null && d.n > 0 && f >= 0) f / d.n.toFloat() else 0f
            live.tick = now
            // While playing, the loop runs until it is cancelled. When paused, it stops once every
            // band is below 0.01.
            if (!playing && live.smooth.all { it < 0.01f }) break
        }
    }
    return live
}

/** Пластинка с обложкой по центру: крутится, пока [live], и «дышит» басом. */
@Composable
fun DiscScene(sp: SpecLive, cover: String?, live: Boolean, modifier: Modifier = Modifier) {
    val turn = rememberInfiniteTransition(label = "disc")
    // One full turn every 9 seconds. The angle keeps advancing even when not live, so the cover
    // resumes at a new angle.
    val angle by turn.animateFloat(0f, 360f, infiniteRepeatable(tween(9_000, easing = LinearEasing)), label = "a")
    Box(modifier, contentAlignment = Alignment.Center) {
        // Grows the disc by up to 4% with bass.
        Canvas(Modifier.fillMaxSize().graphicsLayer { scaleX = 1f + 0.04f * sp.bass; scaleY = scaleX }) {
            val r = size.minDimension / 2
            // The glow alpha ranges from 0.25 to 0.65 with bass.
            drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = 0.25f + 0.4f * sp.bass), Color.Transparent), center, r), r)
            drawCircle(Color(0xFF07050C), r * 0.9f)
            // Six grooves at 0.495r up to 0.87r, all inside the 0.9r disc.
            for (i in 1..6) drawCircle(Color.White.copy(alpha = 0.05f), r * (0.42f + i * 0.075f), style = Stroke(1f))
        }
        AsyncImage(cover, null, Modifier.fillMaxSize(0.6f).rotate(if (live) angle else 0f).clip(CircleShape).background(ink2),
            contentScale = ContentScale.Crop)
        Box(Modifier.size(10.dp).clip(CircleShape).background(ink))
    }
}

/** Круги от диска: каждый удар баса (SpecLive.hits) — кольцо, расходящееся от [radius] px. */
@Composable
fun Ripples(sp: SpecLive, color: Color?, radius: Float, modifier: Modifier = Modifier) {
    val c = color ?: accent
    Canvas(modifier) {
        // Uses the loop's tick rather than a clock, so ring ages freeze when the loop stops.
        val now = sp.tick
        for (t in sp.hits) {
            // For example, a hit 800 ms old gives k 0.5: alpha 0.25, radius 1.3×, stroke 2.5 px.
            val k = ((now - t) / 1_600f).coerceIn(0f, 1f)
            drawCircle(c.copy(alpha = (1f - k) * 0.5f), radius * (1f + 0.6f * k), style = Stroke(3f * (1f - k) + 1f))
        }
    }
}

/** Угловой эквалайзер: пять полос у угла, вверх/вниз ([top]) и к краю ([end]) зеркально. */
@Composable
fun CornerEq(sp: SpecLive, top: Boolean, end: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier.size(46.dp, 30.dp)) {
        sp.tick   // перерисовка на каждом кадре
        // Nine slots hold five bars with four gaps.
        val w = size.width / 9
        for (i in 0 until 5) {
            // Samples bands 0, 3, 6, 9 and 12, or 1 through 13 shifted by one when end is set.
            val v = sp.smooth[(i * 3 + if (end) 1 else 0) % 16]
            val h = size.height * (0.12f + 0.88f * v)
            // When end is set, bar 0 sits at the right edge and the bars grow leftward.
            val x = if (end) size.width - (i * 2 + 1) * w else i * 2 * w
            drawRoundRect(paper.copy(alpha = 0.55f), Offset(x, if (top) 0f else size.height - h), Size(w, h), CornerRadius(w / 2))
        }
    }
}

/** Полоски спектра во всю ширину (16 полос SpecLive). */
@Composable
fun Spectrum(bars: SpecLive, modifier: Modifier = Modifier) {
    Canvas(modifier.height(34.dp)) {
        bars.tick
        // n bars plus n-1 gaps. With 16 bands that is 31 slots.
        val w = size.width / (bars.smooth.size * 2 - 1)
        bars.smooth.forEachIndexed { i, v ->
            val h = size.height * (0.06f + 0.94f * v)
            drawRoundRect(Brush.verticalGradient(listOf(accent, albumPink)), Offset(i * 2 * w, size.height - h), Size(w, h), CornerRadius(w / 2))
        }
    }
}
