/*
 * Shows one line of text that stays still when it fits, or pans left on an endless cycle when it
 * is more than 6dp wider than its container. The outer Box reports the width it gets, and the
 * inner Text, measured unbounded, reports its natural width. Their difference decides on the next
 * composition whether to scroll. One infinite transition then drives both offset and alpha over a
 * shared cycle, while an offscreen layer masks the trailing edge.
 */
package ru.dravitix.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Single-line text that measures itself against the space it actually gets. If it is wider than
 * that, it is laid out at its natural width, clipped to the container, and panned across under a
 * horizontal-gradient mask that fades out its trailing edge, fading out and back in at the end of
 * each cycle.
 */
@Composable
fun MarqueeText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
) {
    // Both widths are keyed on text, so a new string starts from zero and stays static until it is
    // measured again.
    val availableWidth = remember(text) { mutableIntStateOf(0) }
    val naturalWidth = remember(text) { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val overflow = naturalWidth.intValue - availableWidth.intValue
    val measured = availableWidth.intValue > 0
    // Nothing scrolls before the Box reports a width, and overflow of 6dp or less is left clipped
    // instead of scrolling.
    val scrolls = measured && overflow > with(density) { 6.dp.toPx() }
    val fadeWidthPx = with(density) { 22.dp.toPx() }
    var textOffset = 0f
    var textAlpha = 1f
    if (scrolls) {
        val gapPx = with(density) { 18.dp.toPx() }
        val distance = overflow + gapPx
        // The pan takes 44% of the cycle, from 18% to 62%, so travel time at 40dp per second is
        // divided by 0.44. For example, 100dp overflow plus the 18dp gap at density 1 gives 2.95s,
        // so the cycle is 6704ms; shorter trips use the 6000ms floor.
        val cycleMs = kotlin.math.max(
            6000,
            (distance / density.density / 40f / 0.44f * 1000).toInt(),
        )
        val transition = rememberInfiniteTransition(label = "mq")
        val phase by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = keyframes {
                    durationMillis = cycleMs
                    val total = cycleMs.toFloat()
                    // Holds at the start, pans linearly, holds at the end, then jumps back to 0
                    // one millisecond after the 93% mark.
                    0f at 0 using LinearEasing
                    0f at (total * 0.18f).toInt() using LinearEasing
                    1f at (total * 0.62f).toInt() using LinearEasing
                    1f at (total * 0.92f).toInt()
                    1f at (total * 0.93f).toInt()
                    0f at (total * 0.93f).toInt() + 1
                },
                repeatMode = RepeatMode.Restart,
            ),
            label = "mqp",
        )
        val opacity by transition.animateFloat(
            initialValue = 1f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = keyframes {
                    durationMillis = cycleMs
                    val total = cycleMs.toFloat()
                    // Fading out by 92% hides the phase jump at 93%, and ending at full opacity
                    // matches the restart value.
                    1f at (total * 0.84f).toInt()
                    0f at (total * 0.92f).toInt()
                    0f at (total * 0.93f).toInt()
                    1f at cycleMs
                },
                repeatMode = RepeatMode.Restart,
            ),
            label = "mqa",
        )
        // At phase 1 the text's end sits 18dp inside the right edge.
        textOffset = -distance * phase
        textAlpha = opacity
    }

    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { availableWidth.intValue = it.width }
            .then(
                if (scrolls) {
                    // Offscreen compositing makes DstIn mask only this composable's pixels, not
                    // what lies beneath.
                    Modifier
                        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                        .drawWithContent {
                            drawContent()
                            // Opaque until 22dp before the right edge, then fading to transparent;
                            // coerceIn keeps the stop valid in containers narrower than the fade.
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    0f to Color.Black,
                                    (1f - fadeWidthPx / size.width).coerceIn(0f, 1f) to Color.Black,
                                    1f to Color.Transparent,
                                    startX = 0f,
                                    endX = size.width,
                                ),
                                topLeft = Offset.Zero,
                                size = size,
                                blendMode = BlendMode.DstIn,
                            )
                        }
                } else {
                    Modifier
                },
            ),
    ) {
        // Unbounded wrapContentWidth lets naturalWidth record the full text width; translation and
        // alpha live in the graphics layer, so they never change that size.
        Text(
            text = text,
            modifier = Modifier
                .wrapContentWidth(align = Alignment.Start, unbounded = true)
                .onSizeChanged { naturalWidth.intValue = it.width }
                .graphicsLayer {
                    translationX = textOffset
                    alpha = textAlpha
                },
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }
}
