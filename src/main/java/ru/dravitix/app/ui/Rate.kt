/*
 * Runs a bottom-sheet flow in which a user scores a track on three criteria from 1 to 10, and
 * shows a read-only summary of those scores. Any caller sets Rate.req through open. RateHost
 * collects that flow and fetches the track's rating endpoint. The server's "can" value then
 * decides what happens: the sheet closes, a listen-first screen polls until rating opens, or
 * sliders appear. Sending is handed to submitRating, which increments Rate.changed so TrivBlock
 * fetches its summary again. The sheet closes by setting Rate.req back to null, and its local
 * state is keyed by track id, so opening another track starts fresh.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.net.Track
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub

/**
 * Shared state between callers of open, RateHost and TrivBlock; req holds the track whose sheet is
 * shown, and null means no sheet.
 */
object Rate {
    val req = MutableStateFlow<Track?>(null)
    /**
     * A counter used only as a change signal: submitRating increments it after a successful POST,
     * and TrivBlock keys its fetch on it.
     */
    val changed = MutableStateFlow(0)
    fun open(t: Track) { req.value = t }
}

// ─── «ТриВ» — оценка песен тремя критериями, 1..10 ──────────────────────
class Crit(val key: String, val name: String, val hint: String, val a: Color, val b: Color)

/**
 * Each key is a JSON field name: it is sent in the POST body, read back from "mine" to prefill the
 * sliders, and read from "crit" for the summary bars; a and b are the two gradient ends for that
 * criterion's slider and bar.
 */
internal val CRIT = listOf(
    Crit("hook", "Вайб", "цепляет, хочется переслушать", Color(0xFF7C3AED), Color(0xFFEC4899)),
    Crit("sound", "Воплощение", "голос, звук, аранжировка", Color(0xFFEC4899), Color(0xFFFB923C)),
    Crit("face", "Выпендрёж", "смелость, своя фишка", Color(0xFFFB923C), Color(0xFFFDE047)),
)

/**
 * Indexed directly by the slider value, so entry v belongs to score v; slider input is clamped to
 * 1..10.
 */
private val FACE = listOf(
    "", "😴", "😴", "😐", "😐", "🙂", "🙂", "😎", "🔥", "🤩", "👑",
)

val TrivGrad = Brush.horizontalGradient(listOf(
    Color(0xFFA78BFA), Color(0xFFEC4899), Color(0xFFFB923C), Color(0xFFFDE047),
))
private val Yellow = Color(0xFFFDE047)

/**
 * MIN is only a fallback for the summary text when the server sends no "min"; NEED sets the length
 * of the listening progress bar, while the unlock itself comes from the server.
 */
private const val MIN = 3
private const val NEED = 30

/**
 * Lower bounds are inclusive; for example, scores 8, 7, 7 give a mean of 7.33, which is below 7.5
 * and at least 6.5, so the result is "Мощно".
 */
fun trivVerdict(m: Double): String = when {
    m >= 9.5 -> "Легенда!"
    m >= 8.5 -> "Шедевр!"
    m >= 7.5 -> "Огонь!"
    m >= 6.5 -> "Мощно"
    m >= 5.0 -> "Неплохо"
    m >= 3.5 -> "Так себе"
    else -> "Не зашло"
}

/**
 * Нижняя шторка оценки: показывается, пока Rate.req не пуст, иначе ничего не рисует.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RateHost() {
    // When no track is requested, the composable returns before any sheet is emitted, so clearing
    // Rate.req removes the sheet.
    val req by Rate.req.collectAsState()
    val t = req ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by Session.me.collectAsState()
    // Состояние плеера — для кнопки «Слушать песню».
    val hubState by Hub.state.collectAsState()
    val haptic = LocalHapticFeedback.current

    fun toast(s: String?) = toast(context, s)

    // Closing only clears Rate.req; the sheet disappears on the next recomposition.
    fun close() = rateHostClose()

    // null пока мы не узнали `can` с сервера.
    val info = remember(t.id) { mutableStateOf<JSONObject?>(null) }
    // Дефолт 5 у всех трёх критериев.
    val vals = remember(t.id) { mutableStateMapOf("hook" to 5, "sound" to 5, "face" to 5) }
    // Disables the send button while a POST is in flight; only a failed submit resets it, because
    // a successful one closes the sheet.
    val busy = remember(t.id) { mutableStateOf(false) }
    // Server error text from a failed submit, shown under the mean until the next tap clears it.
    val note = remember(t.id) { mutableStateOf("") }
    // Идёт ли прослушивание ради открытия ползунков.
    val listening = remember(t.id) { mutableStateOf(false) }
    // Секунды с начала прослушивания.
    val tick = remember(t.id) { mutableIntStateOf(0) }

    // Keyed on track and user id, so logging in or out while the sheet is open reruns the check;
    // without a session it toasts, closes, clears navigation and switches currentTab to 4.
    LaunchedEffect(t.id, me?.id) {
        if (me == null) {
            toast("Войдите, чтобы оценить ТриВ песни")
            close()
            Nav.clear()
            currentTab.value = 4
            return@LaunchedEffect
        }
        // A response that is not a JSON object fails the cast inside runCatching and ends in
        // onFailure, which toasts the message and closes the sheet.
        runCatching {
            Api.call("/api/tracks/${t.id}/rating") as JSONObject
        }.onSuccess { r ->
            when (r.str("can")) {
                "own" -> {
                    toast("Свою песню оценивать нельзя")
                    close()
                }
                "login" -> {
                    toast("Войдите, чтобы оценить ТриВ песни")
                    close()
                    Nav.clear()
                    currentTab.value = 4
                }
                else -> {
                    // Prefills the sliders from a previous rating; any criterion missing from
                    // "mine" falls back to 5.
                    r.optJSONObject("mine")?.let { m -> CRIT.forEach { vals[it.key] = m.optInt(it.key, 5) } }
                    // Setting info swaps the spinner for either ListenFirst or the sliders,
                    // depending on "can"; the "own" and "login" branches close without setting it.
                    info.value = r
                }
            }
        }.onFailure {
            toast(it.message)
            close()
        }
    }

    // Пока слушаем, каждую секунду тикаем, а с 28-й секунды раз в 3 с спрашиваем
    // сервер, открыта ли оценка.
    LaunchedEffect(listening.value) {
        // The effect restarts whenever listening changes; setting it to false cancels the running
        // loop, and a new session restarts the count from 0.
        if (!listening.value) return@LaunchedEffect
        tick.intValue = 0
        while (true) {
            delay(1000); tick.intValue++
            if (tick.intValue >= 28 && tick.intValue % 3 == 1) {
                val r = runCatching { Api.call("/api/tracks/${t.id}/rating") as JSONObject }.getOrNull()
                if (r != null && r.str("can") == "ok") {
                    // Replacing info with the "ok" response moves the when below into its slider
                    // branch.
                    info.value = r
                    listening.value = false
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    return@LaunchedEffect
                }
            }
        }
    }

    // Recomputed on each recomposition from the current slider values; for 8, 7, 7 it gives 7.333,
    // and Locale.US formats that as "7.3" with a dot separator whatever the device locale.
    val mean = CRIT.sumOf { vals[it.key] ?: 5 } / 3.0
    val meanTxt = java.util.Locale.US.let { String.format(it, "%.1f", mean) }

    // Any dismissal of the sheet goes through close, which clears Rate.req rather than only hiding
    // the sheet state.
    ModalBottomSheet(onDismissRequest = ::close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF150C29)) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.radialGradient(listOf(Color(0x557C3AED), Color.Transparent),
                    center = Offset(0f, 0f), radius = 900f))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 18.dp),
        ) {
            Text("ВАЙБ · ВОПЛОЩЕНИЕ · ВЫПЕНДРЁЖ", color = Yellow, fontSize = 10.sp, fontFamily = Mono,
                letterSpacing = 0.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A previous rating in "mine" switches the title from "Оцени" to "Ваш", and later the
            // button label from send to update.
            val hasMine = info.value?.optJSONObject("mine") != null
            Text(buildAnnotatedString {
                append(if (hasMine) "Ваш " else "Оцени ")
                withStyle(SpanStyle(brush = TrivGrad)) { append("ТриВ") }
                append(" песни")
            }, modifier = Modifier.padding(top = 2.dp), color = Paper, fontSize = 20.sp, lineHeight = 25.sp,
                fontFamily = Unbounded)
            Row(
                Modifier.padding(top = 8.dp, bottom = 10.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(Yellow.copy(alpha = 0.13f), Accent.copy(alpha = 0.08f), Color.Transparent)))
                    .border(1.dp, Yellow.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                    .padding(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the server's cover resolved through abs() when present, otherwise the
                // track's own cover.
                AsyncImage(info.value?.str("cover").abs() ?: t.cover, null,
                    Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
                        .border(2.dp, Accent, RoundedCornerShape(10.dp)).background(Ink2),
                    contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
                Text("♪\u00a0" + t.title, color = Color.White, fontSize = 15.sp, lineHeight = 19.sp,
                    fontFamily = Unbounded, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }

            val info0 = info.value
            // There are three states: no info yet shows a spinner, "can" == "listen" shows
            // ListenFirst, and any other value reaching here shows the sliders.
            when {
                info0 == null -> Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Accent)
                }
                info0.str("can") == "listen" -> ListenFirst(listening.value, tick.intValue) {
                    // Та же песня — снимаем с паузы, иначе запускаем её заново.
                    if (hubState.track?.id == t.id) { if (!hubState.playing) Hub.toggle() }
                    else Hub.playQueue("Песня", listOf(t), 0)
                    // Flipping this flag starts the polling effect above.
                    listening.value = true
                }
                else -> {

            CRIT.forEach { c ->
                val v = vals[c.key] ?: 5
                // The value is written and haptics fire only when the step actually changes, so a
                // drag within one step gives no repeated vibration.
                CritRow(c, v) { nv -> if (nv != v) { vals[c.key] = nv; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) } }
                Spacer(Modifier.height(7.dp))
            }

            Row(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 8.dp), Arrangement.Center, Alignment.CenterVertically) {
                Text("СРЕДНЯЯ", color = Haze, fontSize = 11.sp, fontFamily = Mono, letterSpacing = 1.sp)
                Spacer(Modifier.width(10.dp))
                Text(meanTxt, style = TextStyle(brush = TrivGrad, fontSize = 30.sp,
                    fontFamily = Unbounded))
                Spacer(Modifier.width(12.dp))
                Text(trivVerdict(mean), color = Yellow, fontSize = 16.sp, fontFamily = Unbounded)
            }

            // optBoolean returns false when "full" is missing, so the warning shows whenever the
            // mean is below the server's "low" threshold (default 3.0) and no "full" flag is true.
            if (mean < (info0.optDouble("low", 3.0)) && info0.optBoolean("full") != true)
                Text("Оценку ниже 3 мы принимаем, если дослушать песню до конца.", color = Yellow,
                    fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp))
            if (note.value.isNotBlank())
                Text(note.value, color = Yellow, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp))

            val txt = when {
                busy.value -> "Отправляем…"
                info0.optJSONObject("mine") != null -> "★ Обновить оценку"
                else -> "★ Отправить оценку"
            }
            // busy is set before the coroutine starts, so the disabled button ignores a second tap
            // while the first submit is running.
            GlowButton(txt, !busy.value) {
                busy.value = true
                scope.launch {
                    note.value = ""
                    // info0 is the response captured at composition, so the update-versus-first
                    // toast wording reflects what was known at tap time.
                    submitRating(vals, t, info0, meanTxt, mean, context, busy, note)
                }
            }
                }
            }
        }
    }
}

/**
 * These are top-level so other files in the package can call them: submitRating uses both, and
 * RateHostCloseAction uses the close.
 */
internal fun rateHostToast(ctx: Context, s: String?) = toast(ctx, s)

internal fun rateHostClose() { Rate.req.value = null }

// Экран «сначала послушайте»: пульсирующая иконка, полоса прогресса до 30 с и кнопка запуска.
@Composable private fun ListenFirst(playing: Boolean, sec: Int, onStart: () -> Unit) {
    // Scales the headphone icon between 1 and 1.12 over 600 ms, reversing each cycle.
    val pulse = rememberInfiniteTransition(label = "beat")
    val s by pulse.animateFloat(1f, 1.12f,
        infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "beat")
    Column(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🎧", fontSize = 44.sp, modifier = Modifier.scale(s))
        Text("Сначала послушайте песню", color = Paper, fontSize = 18.sp,
            fontFamily = Unbounded, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
        Text("ТриВ ставят те, кто правда её слышал. Послушайте хотя бы 30 секунд — и ползунки откроются сами.",
            color = Haze, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp), lineHeight = 19.sp)
        // Полоса прогресса
        Box(Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(7.dp))
            .background(Color.White.copy(alpha = 0.08f))) {
            // The fill fraction is sec / 30; for example, 15 s fills half the bar, and anything
            // past 30 s is clamped to full.
            Box(Modifier.fillMaxWidth((sec / NEED.toFloat()).coerceIn(0f, 1f)).height(12.dp)
                .clip(RoundedCornerShape(7.dp)).background(TrivGrad))
        }
        if (playing) {
            // Once sec reaches NEED, the text switches to "Почти готово…" while the server poll in
            // RateHost decides when the sliders actually open.
            Text(if (sec < NEED) "Ещё ${NEED - sec} с" else "Почти готово…",
                color = Yellow, fontSize = 13.sp, fontFamily = Mono, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(14.dp))
        // The button is disabled while listening, so onStart runs once per listening session.
        GlowButton(if (playing) "🎵 Слушаем…" else "▶ Слушать песню", !playing, onStart)
    }
}

@Composable private fun CritRow(c: Crit, v: Int, onVal: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
        .background(Color.White.copy(alpha = 0.04f))
        .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(14.dp))
        .padding(start = 12.dp, top = 7.dp, end = 12.dp, bottom = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The first letter of the criterion name is tinted with the criterion's end colour,
            // and the rest uses the normal text colour.
            Text(c.name.take(1), color = c.b, fontSize = 15.sp, fontFamily = Unbounded)
            Text(c.name.drop(1), color = Paper, fontSize = 15.sp, fontFamily = Unbounded, modifier = Modifier.weight(1f))
            Text(FACE[v], fontSize = 17.sp)
            Spacer(Modifier.width(5.dp))
            Text("$v", color = Color.White, fontSize = 21.sp, fontFamily = Unbounded)
        }
        Text(c.hint, color = Haze, fontSize = 12.sp, lineHeight = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        GlowSlider(v, c.a, c.b, onVal)
    }
}

// Свой ползунок: дорожка, заполнение градиентом и белая «ручка».
// Касание и протяжка ловятся на одном и том же канвасе.
@Composable private fun GlowSlider(v: Int, a: Color, b: Color, onVal: (Int) -> Unit) {
    // Starts at 1 until the first draw stores the real width; at() also clamps its divisor to at
    // least 1, so an early tap cannot divide by zero.
    val widthPx = remember { mutableIntStateOf(1) }
    val dens = LocalDensity.current.density
    // The pointerInput blocks are keyed on Unit and start once, so they read the latest callback
    // through this holder instead of capturing the first one.
    val cb = rememberUpdatedState(onVal)
    // x касания → значение 1..10; по краям отступ 15 dp под ручку.
    fun at(x: Float): Int {
        val pad = dens * 15f
        return (1 + (x - pad) / (widthPx.intValue - 2 * pad).coerceAtLeast(1f) * 9f).roundToInt().coerceIn(1, 10)
    }
    Canvas(
        Modifier.fillMaxWidth().height(32.dp)
            .pointerInput(Unit) {
                detectTapGestures { off -> cb.value(at(off.x)) }
            }
            .pointerInput(Unit) {
                detectHorizontalDragGestures { change, _ -> cb.value(at(change.position.x)) }
            },
    ) {
        // Records the measured width during drawing so the gesture mapping in at() uses the same
        // span as the drawing.
        widthPx.intValue = size.width.toInt()
        val thumbR = 15.dp.toPx()
        val trackH = 11.dp.toPx()
        val mid = size.height / 2f
        val track = trackH / 2f
        // Uses the same 15 dp inset as at(), so a tap lands on the value whose thumb is drawn
        // under the finger; v = 1 puts the centre at thumbR and v = 10 at width − thumbR.
        val x = thumbR + (size.width - 2 * thumbR) * ((v - 1) / 9f) // 1→левый край ручки, 10→правый
        drawRoundRect(Color.White.copy(alpha = 0.08f), topLeft = Offset(0f, mid - track),
            size = Size(size.width, trackH), cornerRadius = CornerRadius(track, track))
        // A translucent glow layer, 3 px wider than the fill and 3 px taller on each side, drawn
        // under the gradient fill.
        drawRoundRect(a.copy(alpha = 0.25f), topLeft = Offset(0f, mid - track - 3f),
            size = Size(x + 3f, trackH + 6f), cornerRadius = CornerRadius(trackH, trackH))
        drawRoundRect(Brush.horizontalGradient(listOf(a, b), 0f, x.coerceAtLeast(1f)),
            topLeft = Offset(0f, mid - track), size = Size(x, trackH), cornerRadius = CornerRadius(track, track))
        drawCircle(b.copy(alpha = 0.35f), 17.dp.toPx(), Offset(x, mid))
        drawCircle(b, 12.dp.toPx(), Offset(x, mid))
        drawCircle(Color.White, 8.5f.dp.toPx(), Offset(x, mid))
    }
}

/**
 * A disabled button keeps its gradient; only the text dims and clicks are ignored.
 */
@Composable fun GlowButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(25.dp))
        .background(Brush.horizontalGradient(listOf(Color(0xFF7C3AED), Accent, Color(0xFFFB923C))))
        .clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text, color = if (enabled) Color.White else Color.White.copy(alpha = 0.7f), fontSize = 15.sp,
            fontFamily = Unbounded, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(horizontal = 18.dp))
    }
}

// Блок оценки на экране трека: только читает сводку оценок.
@Composable fun TrivBlock(id: Int) {
    // Incremented after the user's own submit, which retriggers the fetch below so the summary
    // includes the new score.
    val changed by Rate.changed.collectAsState()
    val info = remember(id) { mutableStateOf<JSONObject?>(null) }
    // Failures are ignored, so the block stays hidden until the first successful fetch and later
    // keeps its last good data.
    LaunchedEffect(id, changed) {
        runCatching { Api.call("/api/tracks/$id/rating") as JSONObject }.onSuccess { info.value = it }
    }
    val r = info.value ?: return
    Column(Modifier.fillMaxWidth().padding(top = 26.dp)) {
        Text("ТриВ песни", color = Paper, fontSize = 20.sp, fontFamily = Unbounded)
        Spacer(Modifier.height(10.dp))
        // Средняя видна только при show, иначе поясняем, почему её ещё нет.
        val n = r.optInt("n")
        // The server decides through "show" whether the average is public; otherwise, if some
        // ratings exist, the text says how many are needed, using "min" or MIN.
        if (r.optBoolean("show")) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(java.util.Locale.US.let { lo -> String.format(lo, "%.1f", r.optDouble("avg")) },
                    style = TextStyle(brush = TrivGrad, fontSize = 38.sp, fontFamily = Unbounded))
                Spacer(Modifier.width(10.dp))
                Text("из 10 · " + plural(n, "оценка", "оценки", "оценок"), color = Haze, fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 6.dp))
            }
            val crit = r.optJSONObject("crit")
            CRIT.forEach { c ->
                val v = if (crit != null) crit.optDouble(c.key) else 0.0
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(c.name, color = Paper, fontSize = 14.sp, modifier = Modifier.width(104.dp))
                    Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp))
                        .background(Color.White.copy(alpha = 0.1f))) {
                        // A criterion average of 7.4 fills 0.74 of the bar; values outside 0..10
                        // are clamped.
                        Box(Modifier.fillMaxWidth((v / 10).toFloat().coerceIn(0f, 1f)).height(8.dp)
                            .background(Brush.horizontalGradient(listOf(c.a, c.b))))
                    }
                    Text(java.util.Locale.US.let { lo -> String.format(lo, "%.1f", v) },
                        color = Paper, fontSize = 13.sp, fontFamily = Mono, textAlign = TextAlign.End,
                        modifier = Modifier.width(40.dp))
                }
            }
        } else if (n > 0) {
            Text("Оценили " + plural(n, "человек", "человека", "человек") +
                " — средняя появится от " + r.optInt("min", MIN) + " оценок.",
                color = Haze, fontSize = 14.sp)
        } else {
            Text("Пока никто не оценил. Послушайте и оцените первым — автору важно знать, что в песне цепляет.",
                color = Haze, fontSize = 14.sp)
        }
    }
}
