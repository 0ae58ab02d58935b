/*
 * Draws a seek bar whose fill fraction comes from an in-progress drag, else a briefly held
 * post-seek fraction, else position divided by duration. Taps and horizontal drags turn the
 * pointer x into a fraction of the measured width. A tap, or the end of a drag, calls onSeek with
 * that fraction times duration; by default this goes to Hub.player.seekTo. The held fraction is
 * cleared 900 ms after it is set, so the fill keeps showing the chosen spot even if position has
 * not updated yet.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.dravitix.app.player.Hub

/**
 * Floors to whole seconds and clamps negatives to 0, and minutes are not capped: 125400 ms gives
 * "2:05", and 3723000 ms gives "62:03".
 */
private fun mmss(ms: Long): String { val s = (ms / 1000).coerceAtLeast(0); return "%d:%02d".format(s/60, s%60) }

/**
 * Полоса перемотки.
 * В покое — тонкая спектральная полоска высотой `height`. Ползунок и жесты (тап и горизонтальное
 * перетаскивание) доступны только при `enabled` и положительной длительности; тогда полоса
 * поднимается до `expandedHeight`. Во время перетаскивания полоса утолщается и над ней
 * показывается время. После перемотки полоса ненадолго (900 мс) держит новую позицию.
 */
@Composable
fun SeekBar(
    position: Long,
    duration: Long,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    height: Dp = 3.dp,
    expandedHeight: Dp = 26.dp,
    trackColor: Color = Color.White.copy(alpha = 0.14f),
    alignment: Alignment = Alignment.Center,
    onSeek: (Long) -> Unit = { Hub.player.seekTo(it) },
) {
    // Holds a fraction from 0 to 1 while a drag is under way and null otherwise; a non-null value
    // is what makes the bar active.
    var drag by remember { mutableStateOf<Float?>(null) }
    var hold by remember { mutableStateOf<Float?>(null) }   // позиция после перемотки, держится 900 мс

    // Keyed on hold, so each new seek restarts the timer, but a seek to the same fraction while
    // held leaves the key unchanged and the first timer keeps running.
    LaunchedEffect(hold) { if (hold != null) { delay(900); hold = null } }

    // Clamps out-of-range input, so 1.2 with a duration of 200000 calls onSeek(200000).
    fun seek(f: Float) { val c = f.coerceIn(0f, 1f); hold = c; onSeek((c * duration).toLong()) }

    val showHandle = enabled && duration > 0

    // Starts at 1 and never drops below 1, so the divisions by width in the gesture handlers never
    // divide by zero.
    var width by remember { mutableIntStateOf(1) }
    val active = drag != null
    // Position 30000 with a duration of 120000 gives 0.25; a duration of 0 or less gives 0.
    val f = drag ?: hold ?: if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f

    Box(modifier.fillMaxWidth().height(if (showHandle) expandedHeight else height)
        .onSizeChanged { width = it.width.coerceAtLeast(1) }
        .then(if (showHandle) Modifier
            .pointerInput(duration) { detectTapGestures { o -> seek(o.x / width) } }
            .pointerInput(duration) {
                // With a width of 400 px, a dx of 40 moves drag by 0.1. Only onDragEnd seeks; a
                // cancelled drag is discarded without seeking.
                detectHorizontalDragGestures(
                    onDragStart = { o -> drag = (o.x / width).coerceIn(0f, 1f) },
                    onDragEnd = { (drag)?.let { seek(it) }; drag = null },
                    onDragCancel = { drag = null },
                    onHorizontalDrag = { c, dx -> c.consume(); drag = ((drag ?: 0f) + dx / width).coerceIn(0f, 1f) },
                )
            } else Modifier),
        contentAlignment = alignment) {
        // Doubles the track while dragging, so 3.dp becomes 6.dp.
        val th = if (active) height * 2 else height
        Box(Modifier.fillMaxWidth().height(th).clip(RoundedCornerShape(2.dp)).background(trackColor),
            contentAlignment = Alignment.TopStart) {
            Box(Modifier.fillMaxWidth(f).height(th).background(spectrum))
        }
        if (showHandle) {
            val thumbX = with(LocalDensity.current) { (width * f).toDp() }
            // Subtracts half the thumb's diameter, 8 of 16 or 5 of 10, so the thumb's center sits
            // on the fill edge.
            Box(Modifier.align(Alignment.CenterStart).offset(x = thumbX - if (active) 8.dp else 5.dp)
                .size(if (active) 16.dp else 10.dp).clip(CircleShape).background(Color.White))
            // A fraction of 0.5 with a duration of 240000 reads "2:00 / 4:00".
            if (active) Text(
                "${mmss((f * duration).toLong())} / ${mmss(duration)}",
                Modifier.align(Alignment.TopCenter).offset(y = (-30).dp)
                    .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = .75f))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
