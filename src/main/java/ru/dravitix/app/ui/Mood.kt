/*
 * Picks a music mood on a 0–100 scale and tells Hub which level to play. The level drives a colour
 * from gradient stops and a mood word. MudScreen keeps the thumb in an Animatable, moves it
 * towards the level Hub is playing, and leaves it alone while a finger is on the track. MoodTrack
 * turns drags and taps into onDrag and onCommit calls, which end in Hub.playMood or Hub.toggle. A
 * random level can come from a button or, when an accelerometer exists, from ShakeListener;
 * ShakeListener listens to the sensor only while the lifecycle is RESUMED.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState
import ru.dravitix.app.player.Source
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

// -------------------------------------------------------------------------
//  Экран настроения: шкала с бегунком, подсветка в цвет настроения,
//  случайный МУД, тряска телефоном, МУД-волна с тумблером «По кругу».
// -------------------------------------------------------------------------

private val STOPS = listOf(
    0f to Color(0x7C, 0x3A, 0xED),
    0.38f to Color(0xEC, 0x48, 0x99),
    0.72f to Color(0xFB, 0x92, 0x3C),
    1f to Color(0xFD, 0xE0, 0x47),
)

/**
 * Blends linearly between the two stops around e. Example: e = 0.55 falls between 0.38 (pink) and
 * 0.72 (orange), so t = 0.17 / 0.34 = 0.5 and the colour sits halfway between them.
 */
fun moodColor(e: Float): Color {
    for (i in 1 until STOPS.size) {
        if (e <= STOPS[i].first) {
            val (e0, c0) = STOPS[i - 1]
            val (e1, c1) = STOPS[i]
            // t is the fraction of the way through the current segment, and it is 0..1 when e lies
            // inside that segment.
            val t = (e - e0) / (e1 - e0)
            return Color(
                c0.red + (c1.red - c0.red) * t,
                c0.green + (c1.green - c0.green) * t,
                c0.blue + (c1.blue - c0.blue) * t
            )
        }
    }
    // Reached only when e is above the last stop (1f), so any larger value keeps the last colour.
    return STOPS.last().second
}

/**
 * Each threshold is an exclusive upper bound. The last one is 101 so that level 100 still maps to
 * a word in the list.
 */
private val WORDS = listOf(
    12 to "Совсем тихо",
    30 to "Спокойно",
    45 to "Мягко",
    58 to "Ровно",
    75 to "Бодро",
    90 to "Драйв",
    101 to "На полную",
)

/**
 * Returns the word of the first threshold above v. For example v = 50 gives 58 → "Ровно" and v =
 * 58 gives 75 → "Бодро"; the fallback covers v ≥ 101.
 */
fun moodWord(v: Float) = WORDS.firstOrNull { v < it.first }?.second ?: "На полную"

// --- Экран ----------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MudScreen() {
    // All three Hub flows are collected with lifecycle awareness, so the screen recomposes
    // whenever Hub changes its state, the cycle flag or the note.
    val state by Hub.state.collectAsStateWithLifecycle()
    val cycle by Hub.moodCycle.collectAsStateWithLifecycle()
    val note by Hub.moodNote.collectAsStateWithLifecycle()
    // null whenever Hub is playing something other than a mood. That null selects the idle hint
    // and pauses the level sync below.
    val mood = state.source as? Source.Mood
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val ctx = LocalContext.current
    // Пока палец на шкале, бегунок не тянется к уровню от Хаба.
    val anim = remember { Animatable(Hub.moodSaved) }
    // Set to true by onDrag and back to false in onCommit. While it is true, the sync from Hub and
    // random picks are both skipped.
    var dragging by remember { mutableStateOf(false) }

    // Плавно подводим бегунок к уровню, который играет Хаб, — если палец не на шкале.
    LaunchedEffect(mood?.level) {
        val m = mood ?: return@LaunchedEffect
        // The 1-unit tolerance stops a snap after the user's own commit. A thumb dropped at 47.3
        // makes Hub play 47, the difference is 0.3, and the thumb stays where it was dropped.
        if (dragging || abs(anim.value - m.level) < 1f) return@LaunchedEffect
        anim.animateTo(
            m.level.toFloat(),
            tween(750, easing = FastOutSlowInEasing)
        )
    }

    // Turns the 0–100 level into 0..1 for the colour and the breathing speed.
    val mix = anim.value / 100f
    val color = moodColor(mix)
    val playing = mood != null && state.playing

    // Случайный уровень не ближе 20 к текущему; при тряске ещё и вибрация.
    fun random(buzz: Boolean) {
        if (dragging) return
        var t: Float
        do { t = (Math.random() * 100).toFloat() } while (abs(t - anim.value) < 20f)
        if (buzz) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // The level is committed only after the animation finishes. If the scope is cancelled
        // partway through, nothing is played.
        scope.launch {
            anim.animateTo(t, tween(750, easing = FastOutSlowInEasing))
            commitMood(t)
        }
    }
    // Checked once and remembered, so the choice between the dice button and the shake card is
    // fixed for this composition.
    val hasShake = remember { ctx.hasShake() }
    // Слушатель тряски живёт дольше одной композиции — берём свежую лямбду.
    val onShake by rememberUpdatedState({ random(true) })
    // MudScreen reaches ShakeListener only after hasShake(), and ShakeListener relies on that for
    // its SensorManager cast.
    if (hasShake) ShakeListener { onShake() }

    // Подсказка под словом настроения: заметка Хаба, если она есть.
    val hint = note ?: when {
        mood == null ->
            "Нажмите ▶ или сдвиньте ползунок — музыка начнётся сама"
        mood.wave -> {
            // Hub.waveNext takes the current level and direction and returns the next target, the
            // direction and whether the wave has reached its end. This preview is shown before the
            // wave actually moves.
            val (target, dir, atEnd) = Hub.waveNext(mood.level, mood.dir)
            if (atEnd) "Волна у самого «бодрее» · МУД ${mood.level} — дальше остаётся здесь"
            else "Волна ${if (dir > 0) "↗ бодрее" else "↘ спокойнее"} · МУД ${mood.level} → следом $target" +
                if (cycle) " · по кругу" else ""
        }
        else -> "Играет МУД ${mood.level} · следом — песня того же настроения"
    }
    // Opens the help bottom sheet that is drawn after the main column.
    var showHelp by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The end padding keeps the title clear of the right edge; the gear sits inside the row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "Выбирай музыкальное настроение!",
                color = paper,
                fontSize = 22.sp,
                lineHeight = 27.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { showHelp = true }) { Text("⚙") }
        }

        // Подсветка «дышит»: чем спокойнее настроение, тем медленнее.
        val breath = rememberInfiniteTransition(label = "breath")
        // The full breathing period in ms falls as the mood rises. Mix 0 gives 6.5 s and half =
        // 3250; mix 1 gives 1.5 s and half = 750. The 1500 floor only matters when mix is 1 or
        // more, and the division is integer.
        val half = (6.5f - 5f * mix).let { kotlin.math.max((it * 1000).toInt(), 1500) } / 2
        // Keyed on half, so every period length gets its own animation state inside the shared
        // transition.
        val k by key(half) {
            breath.animateFloat(
                0f, 1f,
                infiniteRepeatable(
                    tween(
                        half,
                        easing = LinearEasing
                    ),
                    RepeatMode.Reverse
                ),
                label = "k"
            )
        }

        // The glow is a radial gradient centred at 58% of the card height. As k goes from 0 to 1,
        // its alpha goes from 0.22 to 0.40 and its radius from 62% to 70% of the larger side.
        Column(
            modifier = Modifier
                .padding(top = 18.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(ink2)
                .drawBehind {
                    val hx = size.width / 2
                    val hy = size.height * 0.58f
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                color.copy(alpha = 0.22f + 0.18f * k),
                                Color.Transparent
                            ),
                            center = Offset(hx, hy),
                            radius = size.maxDimension * (0.62f + 0.08f * k)
                        )
                    )
                }
                .padding(horizontal = 18.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reads the animated thumb value, so the word changes live while dragging, before
            // anything is committed.
            Text(
                text = moodWord(anim.value),
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                color = paper,
                style = TextStyle(shadow = Shadow(color, blurRadius = 38f)),
                modifier = Modifier.padding(top = 4.dp, bottom = 6.dp)
            )
            // The hint comes from Hub state, not from the thumb, so during a drag it still
            // describes what is playing.
            Text(text = hint, fontSize = 14.sp, lineHeight = 20.sp, color = haze)

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("← Спокойнее", color = haze, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Бодрее →", color = haze, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }

            // Each drag event launches its own animateTo, and every new one cancels the previous,
            // so the thumb follows the finger. A drag of less than 1 unit while a mood is playing
            // plays nothing new; for example 40 → 40.5 is ignored.
            MoodTrack(
                level = anim.value,
                color = color,
                playing = playing,
                onDrag = { v -> dragging = true; scope.launch { anim.animateTo(v) } },
                onCommit = { from, to, tap ->
                    dragging = false
                    if (tap) toggleMood(mood, anim, state)
                    else if (abs(to - from) >= 1f || mood == null || !state.playing) commitMood(to)
                }
            )

            // Без акселерометра вместо тряски — кнопка «Случайный МУД».
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The dice button appears only when there is no accelerometer. Otherwise the shake
                // card below takes its place.
                if (!hasShake) {
                    MoodBtn("🎲 Случайный МУД", false, color) { random(false) }
                }
                // Flips the wave flag. When no mood is playing, it asks Hub to turn the wave on.
                MoodBtn("🌊 МУД-волна", mood?.wave == true, color) {
                    Hub.setMoodWave(!(mood?.wave ?: false))
                }
                // Кликабельна вся строка, не только тумблер; без МУД-волны выключена.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(enabled = mood?.wave == true) { Hub.setMoodCycle(!cycle) }
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Both this switch and the row around it call setMoodCycle, and both are
                    // enabled only while the wave is on.
                    Switch(
                        checked = cycle,
                        onCheckedChange = { Hub.setMoodCycle(it) },
                        enabled = mood?.wave == true,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = paper,
                            checkedTrackColor = color,
                            uncheckedTrackColor = ink1,
                            uncheckedBorderColor = haze2,
                            disabledCheckedTrackColor = accent.copy(alpha = 0.3f),
                            disabledUncheckedTrackColor = ink1
                        )
                    )
                    Text(
                        "По кругу",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (mood?.wave == true) paper else haze2.copy(alpha = 0.6f),
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }

            // The shake card also responds to a plain tap, without vibration, so a random mood
            // does not need a shake.
            if (hasShake) {
                Row(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, color, RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .clickable { random(false) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text("📳", fontSize = 24.sp)
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text("Встряхни свой МУД!", color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Телефон выберет случайное настроение и включит его", color = haze, fontSize = 13.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
    }

    // The sheet sits outside the scrolling column and closes by resetting showHelp.
    if (showHelp) {
        ModalBottomSheet(
            onDismissRequest = { showHelp = false },
            containerColor = ink1
        ) { MoodHelp() }
    }
}

/** Включает песню ближайшего уровня. */
private fun commitMood(v: Float) = Hub.playMood(v.roundToInt())

/** Тот же уровень и есть трек — пауза/продолжение, иначе включаем этот уровень. */
private fun toggleMood(mood: Source.Mood?, a: Animatable<Float, *>, state: HubState) {
    // Pause or resume happens only when a track exists and the rounded thumb equals the playing
    // level. With level 48, a thumb at 47.6 toggles playback, while a thumb at 50 plays level 50.
    if (mood != null && state.track != null && mood.level == a.value.roundToInt()) {
        Hub.toggle()
    } else commitMood(a.value)
}

@Composable
private fun MoodHelp() {
    // Static help text, scrollable because the sheet can be shorter than the content.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Справка", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = paper)
        HelpBlock(
            "Музыка под настроение",
            "Без жанров и плейлистов: сдвиньте ползунок — и DRAVITIX подстроится под ваше настроение или случайно создаст новое. Одна песня закончится — следом встанет другая того же настроения или другого — решать вам!"
        )
        HelpBlock(
            "Бегунок — он же кнопка",
            "Тяните бегунок — отпустили, и заиграет песня этого настроения. Нажатие на бегунок — пауза или продолжить. Нажатие на шкалу мимо бегунка — сразу туда."
        )
        HelpBlock(
            "Шкала — не оценка песен",
            "В спокойном краю живут баллады и эмбиент, в бодром — метал, транс и драм-н-бейс, и те и другие бывают отличными. Энергию песни портал считает сам, по звуку записи: плотности, яркости и ритму."
        )
        HelpBlock(
            "МУД-волна",
            "Волна сама ведёт настроение от спокойного к бодрому: с каждой новой песней ползунок делает шаг. Сдвинули ползунок или встряхнули телефон — волна пойдёт дальше уже оттуда."
        )
        HelpBlock(
            "По кругу",
            "Работает вместе с МУД-волной: у края шкалы волна поворачивает обратно — спокойнее, бодрее, снова спокойнее."
        )
        HelpBlock(
            "Встряхни свой МУД",
            "Встряхните телефон — он выберет случайное настроение и включит его. Случайные движения не считаются: нужно именно потрясти."
        )
    }
}

/**
 * Emits two Texts with no layout of its own, so they stack inside the caller's Column.
 */
@Composable
private fun HelpBlock(title: String, body: String) {
    Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = paper, modifier = Modifier.padding(top = 18.dp))
    Text(body, fontSize = 14.sp, lineHeight = 21.sp, color = haze, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun MoodBtn(label: String, active: Boolean, color: Color, onClick: () -> Unit) {
    // An inactive button gets a transparent 1 dp border instead of none, so switching between
    // states does not change its size.
    Text(
        text = label,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        color = paper,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .border(1.dp, if (active) color else ink1.copy(alpha = 0f), RoundedCornerShape(50))
            .background(if (active) Color.White.copy(alpha = 0.08f) else ink1)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        softWrap = false,
        maxLines = 1
    )
}

/** Шкала настроения: бегунок ходит по полосе; перетаскивание, нажатие на
 *  бегунок и нажатие мимо него обрабатывает один pointerInput. */
@Composable
private fun MoodTrack(
    level: Float,
    color: Color,
    playing: Boolean,
    onDrag: (Float) -> Unit,
    onCommit: (from: Float, to: Float, tap: Boolean) -> Unit,
) {
    val density = LocalDensity.current
    // 36 dp is half of the 72 dp thumb. The track's usable span is inset by this much on each
    // side, so the thumb stays inside the box at both 0 and 100.
    val padPx = with(density) { 36.dp.toPx() }
    // A finger must move this far horizontally before the gesture counts as a drag instead of a
    // tap.
    val slopPx = with(density) { 6.dp.toPx() }
    // pointerInput живёт дольше одной композиции и должен видеть
    // актуальный уровень и свежие колбэки.
    val curLevel by rememberUpdatedState(level)
    val onDragNow by rememberUpdatedState(onDrag)
    val onCommitNow by rememberUpdatedState(onCommit)
    // All x maths below uses the measured width wpx in pixels.
    BoxWithConstraints(Modifier.fillMaxWidth().height(92.dp)) {
        val wpx = constraints.maxWidth.toFloat()
        // Maps x to a level. Example: wpx = 1000 and padPx = 100, so x = 550 gives 450 / 800 · 100
        // = 56.25; a point left of the inset gives 0.
        val toLevel: (Float) -> Float = { x ->
            ((x - padPx) / (wpx - 2 * padPx) * 100f).coerceIn(0f, 100f)
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(wpx) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // The level at touch-down, passed as from so that onCommit can measure how
                        // far the thumb moved.
                        val from = curLevel
                        // The thumb centre in pixels, found with the same inset formula the
                        // drawing uses.
                        val thumbX = padPx + (wpx - 2 * padPx) * from / 100f
                        var moved = false
                        var to = from
                        while (true) {
                            // Follows only the pointer that started the gesture and ends the loop
                            // when that pointer is gone or lifted.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            // The slop test runs only until it first passes; after that every move
                            // updates the level, even one back near the start.
                            if (!moved && abs(change.position.x - down.position.x) > slopPx) moved = true
                            if (moved) {
                                to = toLevel(change.position.x)
                                onDragNow(to)
                                // Consumed, so other pointer handlers see the move as already
                                // used.
                                change.consume()
                            }
                        }
                        when {
                            // A drag commits where the finger left the thumb and is never treated
                            // as a tap.
                            moved -> onCommitNow(from, to, false)
                            // нажатие на сам бегунок — пауза/продолжение
                            abs(down.position.x - thumbX) <= padPx -> onCommitNow(from, from, true)
                            else -> {
                                // A tap elsewhere jumps straight there: it first moves the thumb,
                                // then commits from the old level to the new one.
                                to = toLevel(down.position.x)
                                onDragNow(to)
                                onCommitNow(from, to, false)
                            }
                        }
                    }
                }
        ) {
            // The track bar is drawn first, so the thumb Box composed after it lies on top.
            Canvas(Modifier.fillMaxSize()) {
                val cy = size.center.y
                val track = 16.dp.toPx()
                val grad = Brush.horizontalGradient(
                    listOf(Color(0xFF7C3AED), Color(0xFFEC4899), Color(0xFFFB923C), Color(0xFFFDE047))
                )
                // неактивный силуэт
                drawRoundRect(
                    brush = grad, alpha = 0.28f,
                    topLeft = Offset(8.dp.toPx(), cy - track / 2),
                    size = Size(size.width - 16.dp.toPx(), track),
                    cornerRadius = CornerRadius(track / 2)
                )
                // The filled part starts at the same 8 dp inset and ends at the thumb centre,
                // using the formula from the gesture code.
                drawRoundRect(
                    brush = grad,
                    topLeft = Offset(8.dp.toPx(), cy - track / 2),
                    size = Size((padPx + (size.width - 2 * padPx) * level / 100f - 8.dp.toPx())
                        .coerceAtLeast(track), track),
                    cornerRadius = CornerRadius(track / 2)
                )
                // Пять рисок под полосой.
                for (i in 0..4) {
                    // The five ticks mark levels 0, 25, 50, 75 and 100 along the inset span.
                    val x = padPx + (size.width - 2 * padPx) * i / 4f
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.18f),
                        topLeft = Offset(x - 1.dp.toPx(), cy + track / 2 + 8.dp.toPx()),
                        size = Size(2.dp.toPx(), 7.dp.toPx()),
                        cornerRadius = CornerRadius(2f)
                    )
                }
            }
            // бегунок — кружок с цветной окантовкой
            val offsetX = with(density) { (padPx + (wpx - 2 * padPx) * level / 100f - padPx).toDp() }
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = offsetX)
                    .size(72.dp)
                    .drawBehind {
                        // drawBehind comes before clip in the chain, so this halo of about 44.6 dp
                        // radius (0.62 · 72 dp) spreads beyond the clipped circle.
                        drawCircle(color = color.copy(alpha = 0.45f), radius = size.minDimension * 0.62f)
                    }
                    .clip(CircleShape)
                    .background(paper)
                    .border(5.dp, color, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon shows what a tap on the thumb will do: pause while playing, listen
                // otherwise.
                Icon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Пауза" else "Слушать",
                    tint = ink,
                    modifier = Modifier.size(34.dp)
                )
            }
        }
    }
}

// --- Тряска телефоном -----------------------------------------------------

fun Context.hasShake(): Boolean =
    (getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
        ?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

/** Слушает акселерометр, пока экран в состоянии RESUMED. */
@Composable
fun ShakeListener(onShake: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Не ключ эффекта: иначе слушатель перерегистрировался бы на каждую новую лямбду.
    val callback = rememberUpdatedState(onShake)
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and listener, and the old
    // ones are torn down in onDispose.
    DisposableEffect(owner) {
        // Hard cast; MudScreen composes this only after hasShake() found a SensorManager.
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Can be null; every registration below checks for that first.
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = object : SensorEventListener {
            // The time of the last registration or the last trigger. Together with the check in
            // onSensorChanged, it mutes shakes for one second after either.
            var shownAt = 0L
            private var hits = 0
            private var windowStart = 0L

            fun reset() {
                hits = 0
                windowStart = 0L
            }

            override fun onSensorChanged(event: SensorEvent) {
                val now = System.currentTimeMillis()
                // Сразу после подписки толчки не считаем.
                if (now - shownAt < 1000) return
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                // Acceleration magnitude in units of g, gravity included, so a phone at rest reads
                // about 1. A reading counts as a hit only at 2.5 g or more.
                val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
                if (g < 2.5f) return
                // The window opens at the first strong reading; windowStart starts at 0, so that
                // first reading always opens one. Example: hits at 0, 200 and 400 ms fire. Hits at
                // 0, 600 and 1100 ms do not, because 1100 opens a new window with hits = 1.
                if (now - windowStart > 1000) {
                    windowStart = now
                    hits = 0
                }
                // Нужно несколько сильных толчков подряд, а не одно движение.
                if (++hits >= 3) {
                    reset()
                    shownAt = now
                    callback.value()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Shared by the observer, the immediate check and onDispose. This flag keeps the listener
        // from being registered twice or unregistered when it was never registered.
        var reg = false
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                // Each resume gets a fresh one-second mute and empty counters, so leftover hits
                // from before the pause do not count.
                Lifecycle.Event.ON_RESUME -> if (!reg && sensor != null) {
                    listener.shownAt = System.currentTimeMillis()
                    listener.reset()
                    sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
                    reg = true
                }
                // Unregisters on pause, so the sensor is not read while the screen is in the
                // background.
                Lifecycle.Event.ON_PAUSE -> if (reg) { sm.unregisterListener(listener); reg = false }
                else -> {}
            }
        }
        // Adding an observer to a lifecycle that is already past CREATED replays the events up to
        // its current state. The !reg guard below therefore blocks a second registration.
        owner.lifecycle.addObserver(obs)
        // Экран уже в RESUMED — подписываемся сразу.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !reg && sensor != null) {
            listener.shownAt = System.currentTimeMillis()
            listener.reset()
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
            reg = true
        }
        // Removes the observer before unregistering, so no late lifecycle event can register the
        // listener again after dispose.
        onDispose {
            owner.lifecycle.removeObserver(obs)
            if (reg) {
                sm.unregisterListener(listener)
                reg = false
            }
        }
    }
}
