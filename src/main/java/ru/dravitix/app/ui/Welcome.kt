/*
 * Decides whether onboarding is shown from a boolean kept in SharedPreferences, and draws a
 * five-card welcome slider whose current card index lives in the shared Welcome.step flow.
 * WelcomeScreen resets the index to 0 on entry and changes it in three ways: a 20-second timer, a
 * left swipe and a right swipe. The go helper wraps the index modulo POINTS.size. The back flag is
 * set before every index change so the card animation knows which way to slide. A bobbing arrow
 * below the content springs sideways to the fifth of the width that matches the index, and most
 * sizes scale with screen height.
 */
package ru.dravitix.app.ui

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Онбординг нужен, пока в настройках не отмечен вход (authed).
object Welcome {
    private const val PREFS = "welcome"
    private const val AUTHED = "authed"
    /**
     * Shared card index, written by WelcomeScreen and read through collectAsState. It must stay
     * within 0 until POINTS.size - 1, because the card content reads POINTS[st] directly.
     */
    val step = MutableStateFlow(0)
    /**
     * A missing key reads as false, so a fresh install needs onboarding until setAuthed(ctx, true)
     * is called. Mode 0 is Context.MODE_PRIVATE.
     */
    fun needed(ctx: Context): Boolean = !ctx.getSharedPreferences(PREFS, 0).getBoolean(AUTHED, false)
    fun setAuthed(ctx: Context, v: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a needed() call made right after already sees the new value.
        ctx.getSharedPreferences(PREFS, 0).edit().putBoolean(AUTHED, v).apply()
    }
}

/**
 * Used only by the timer effect keyed on step, so every manual swipe also restarts the full 20
 * seconds.
 */
private const val STEP_MS = 20_000L  // автопереход между экранами, раз в 20с

// 5 пунктов слайдера приветствия
private val POINTS = listOf(
    Point(Icons.Filled.Headphones, "Слушать", "Слушай как хочешь", "Радио — общий эфир без пауз. Навигатор — весь каталог, поиск и жанры. МУД — песни под настроение. Батлы — песня против песни."),
    Point(Icons.Filled.Forum, "Чат", "Общайся", "Эфирный чат с авторами и другими слушателями: обсуждай песни, зови автора по имени."),
    Point(Icons.Filled.Whatshot, "Движ", "Подглядывай", "Что слушают на портале прямо сейчас и за сутки — включай то же самое одним нажатием."),
    Point(Icons.Filled.EmojiEvents, "Топы", "Решай, кто в Топе", "Твой голос ♥ и дослушанные до конца песни поднимают их в чарте недели."),
    Point(Icons.Filled.Person, "Кабинет", "Твой кабинет", "Кабинет меломана: «Мне нравится», плейлисты, офлайн. Пишешь в Suno — подтверди профиль и выкладывай свои песни как автор."),
)

@Composable
fun WelcomeScreen() {
    // Collected as state so that the timer effect, the card animation, the dots and the arrow
    // spring all react to each index change.
    val step by Welcome.step.collectAsState()
    // Swipes and the timer write this before calling go(), so transitionSpec reads the direction
    // that belongs to the new target. The timer always sets it to false.
    var back by remember { mutableStateOf(false) }  // текущий переход — назад (тот, что выбыл, уплывает вправо)
    // при входе на экран сбрасываем на 1-й пункт
    LaunchedEffect(Unit) { Welcome.step.value = 0 }

    // переход на следующий/предыдущий экран (зациклено)
    fun go(d: Int) { Welcome.step.value = (Welcome.step.value + d + POINTS.size) % POINTS.size }

    // автопереход раз в 20с — перезапускается с каждой сменой step (таймер сбрасывается при ручном шаге)
    LaunchedEffect(step) { delay(STEP_MS); back = false; go(1) }

    // One infinite transition drives both the arrow bob and the four equalizer bars. Each
    // animation has its own label.
    val trans = rememberInfiniteTransition("wl")
    // Runs 0→1 over 650 ms and then back, so the arrow's translationY moves between 0 and -8dp.
    val bob by trans.animateFloat(0f, 1f, infiniteRepeatable(tween(650), RepeatMode.Reverse), "wlb")  // подёргивание стрелки
    // стрелка ↓ пружиной сдвигается к слоту step
    val slot by animateFloatAsState(step.toFloat(), spring(0.7f, 120f), label = "wls")

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A0F2E), Ink, Ink)))
            .clickable(enabled = false) {},
    ) {
        // Dp divided by Dp gives a Float. A 600dp-tall screen gives about 0.79; a 500dp screen
        // gives 0.66, which is clamped up to 0.72; anything 760dp or taller gives 1.
        val k = (maxHeight / 760.dp).coerceIn(0.72f, 1f)  // масштаб под высоту экрана
        // Splits the width into one column per card. On a 400dp screen each column is 80dp, so at
        // step 3 the arrow starts 240dp from the left.
        val cellW = maxWidth / POINTS.size
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // Swipe threshold converted to pixels, because drag deltas arrive in pixels.
            val swipe = with(LocalDensity.current) { 50.dp.toPx() }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    // свайп влево/вправо листает карточки
                    .pointerInput(Unit) {
                        // Total horizontal travel of the current drag. It is reset at each drag
                        // start, so a drag is judged only by its own length.
                        var dx = 0f
                        // A drag that ends more than 50dp to the left moves forward, and one that
                        // ends more than 50dp to the right moves back. Shorter drags change
                        // nothing. Each change is consumed so that parents do not also get it.
                        detectHorizontalDragGestures(
                            onDragStart = { dx = 0f },
                            onDragEnd = { if (dx < -swipe) { back = false; go(1) } else if (dx > swipe) { back = true; go(-1) } },
                            onHorizontalDrag = { c, delta -> c.consume(); dx += delta },
                        )
                    }
                    .padding(horizontal = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The weights 0.7, 1 and 0.8 split the spare height, placing the logo block, the
                // card and the hint proportionally on any screen.
                Spacer(Modifier.weight(0.7f))
                // Эквалайзер + логотип
                Row(verticalAlignment = Alignment.Bottom) {
                    // Base height factors for each bar. Height is 30dp × hs × b × k, so at k = 1
                    // bar 1 moves between 10.5dp and 30dp, and bar 0 between about 5.8dp and
                    // 16.5dp.
                    val hs = floatArrayOf(0.55f, 1f, 0.7f, 0.85f)
                    // The durations are 420, 550, 680 and 810 ms, so the bars drift out of phase
                    // instead of moving together.
                    repeat(4) { i ->
                        val b by trans.animateFloat(0.35f, 1f, infiniteRepeatable(tween(420 + i * 130), RepeatMode.Reverse), "eq$i")
                        Box(Modifier.padding(end = 3.dp).width(5.dp).height(30.dp * hs[i] * b * k).clip(RoundedCornerShape(2.dp))
                            .background(Brush.verticalGradient(listOf(Color(0xFFFDE047), Color(0xFFEC4899), Color(0xFF7C3AED)))))
                    }
                    Spacer(Modifier.width(9.dp))
                    Text("DRAVITIX", color = Paper, fontSize = (30 * k).sp, fontWeight = FontWeight.ExtraBold,
                        fontFamily = Unbounded)
                }
                Spacer(Modifier.height((14 * k).dp))
                Text(
                    "Музыкальный портал, где авторы выкладывают послушать свои песни, созданные в Suno.",
                    color = Haze, fontSize = (16 * k).sp, textAlign = TextAlign.Center, lineHeight = (22 * k).sp,
                )

                // In the card animation below, d = 1 brings the new card in from a third of its
                // width to the right and sends the old one left. With back set, d = -1 reverses
                // both directions.
                Spacer(Modifier.weight(1f))

                // карточки сдвигаются вбок; направление зависит от back
                AnimatedContent(
                    targetState = step,
                    transitionSpec = {
                        val d = if (back) -1 else 1
                        (slideInHorizontally { it * d / 3 } +
                            fadeIn(tween(350))) togetherWith
                            (slideOutHorizontally { -d * it / 3 } +
                                fadeOut(tween(250)))
                    },
                    label = "wlc",
                ) { st ->
                    val p = POINTS[st]
                    // st is the step this content slot was composed for, not always the current
                    // step, so the outgoing card keeps its own text while it fades.
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Ink1)
                            .border(1.dp, Accent.copy(alpha = 0.45f), RoundedCornerShape(22.dp)).padding((20 * k).dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size((58 * k).dp).clip(CircleShape).background(Accent.copy(alpha = 0.16f)),
                            contentAlignment = Alignment.Center,
                        ) { Icon(p.icon, null, Modifier.size((30 * k).dp), tint = Accent) }
                        Spacer(Modifier.height((10 * k).dp))
                        Text(p.tab.uppercase(), color = Accent, fontSize = (12 * k).sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                        Text(p.title, color = Paper, fontSize = (22 * k).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height((8 * k).dp))
                        // Reserves at least four lines, so a card with shorter text does not make
                        // the card shrink and shift the layout below it. Longer texts still grow
                        // the card.
                        Text(p.text, color = Haze, fontSize = (15 * k).sp, textAlign = TextAlign.Center, lineHeight = (21 * k).sp, minLines = 4)
                    }
                }

                Spacer(Modifier.height((14 * k).dp))
                // Точки текущего пункта (ручное листание — свайпом)
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Indicator only: the dot for the current step is 9dp and accent-coloured, the
                    // others are 7dp and dim. The dots are not clickable.
                    for (i in POINTS.indices) Box(
                        Modifier.size(if (i == step) 9.dp else 7.dp).clip(CircleShape)
                            .background(if (i == step) Accent else Color.White.copy(alpha = 0.25f)),
                    )
                }
                Spacer(Modifier.weight(0.8f))

                // Намёк для новичка + подёргивающаяся ↓ под ним; clipToBounds обрезает стрелку по рамке
                Text("Листай карточку пальцем или нажми любую кнопку внизу, чтобы начать",
                    color = Paper, fontSize = (15 * k).sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height((8 * k).dp))
            }
            // The arrow's x offset is cellW × slot. slot springs with damping 0.7 and stiffness
            // 120, so it overshoots slightly. Wrapping from step 4 to step 0 makes the arrow slide
            // back across all five cells.
            Box(Modifier.fillMaxWidth().height((48 * k).dp).clipToBounds(), contentAlignment = Alignment.TopStart) {
                // ширина стрелки — 1/N строки, сдвиг — по слоту
                Text(
                    "↓", color = Accent, fontSize = (32 * k).sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                    lineHeight = (32 * k).sp,
                    modifier = Modifier.align(Alignment.BottomStart).width(cellW).offset(x = cellW * slot)
                        .graphicsLayer { translationY = -bob * 8.dp.toPx() },
                )
            }
        }
    }
}
