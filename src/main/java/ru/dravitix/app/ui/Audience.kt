/*
 * Loads the audience report from /api/audience once and lays it out as a scrolling list of
 * sections. Each section comes from a factory that takes the whole JSON object and is then invoked
 * in the item scope. Until a response arrives, Loading is shown, and it gets the error text if the
 * call failed. The helpers below draw what the sections reuse: headings, share bars, a tappable
 * line chart and a stacked weekly bar chart, plus Russian-locale number and date formatting.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

/** Аудитория портала: кто, сколько и где слушает (/api/audience). */
@Composable
fun AudienceScreen() {
    // Stays null on failure as well as while loading, so a failed call leaves Loading on screen
    // with err as its message.
    var d by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the request runs once each time the screen enters composition; a
        // failure with no message falls back to the fixed text.
        runCatching { Api.call("/api/audience") }.onSuccess { d = it }.onFailure { err = it.message ?: "Не удалось загрузить" }
    }
    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Аудитория")
        // A local copy lets the delegated state smart-cast to non-null inside the list below.
        val x = d
        if (x == null) Loading(err)
        else LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            item { ListenHoursItem(x)(this) }
            item { MusicHoursItem(x)(this) }
            item { CompletionItem(x)(this) }
            item { AudienceScreenItem6(x)(this) }
            item { AudienceScreenItem7(x)(this) }
            item { AudienceScreenItem8(x)(this) }
            item { AudienceSongsContent(x)(this) }
            item { SongsPerListenerItem(x)(this) }
        }
    }
}

@Composable
internal fun H2(text: String) =
    Text(text, color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 24.dp, bottom = 4.dp))

@Composable
internal fun Sub(text: String) = Text(text, color = haze2, fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp))

/** Полоса доли [w] (0…1): подпись слева, значение справа, под полосой — пояснение. */
@Composable
internal fun Bar(name: String, w: Double, value: String, sub: String?) = Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = paper, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = paper, fontSize = 13.sp, fontFamily = mono)
    }
    Box(Modifier.padding(vertical = 4.dp).fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(ink2)) {
        // Clamps the fill fraction: non-positive values and NaN (NaN > 0 is false) become 0,
        // anything above 1 becomes 1. For example, 1.4 → full width and -0.2 → empty.
        Box(Modifier.fillMaxWidth((w.takeIf { it > 0 } ?: 0.0).coerceAtMost(1.0).toFloat()).fillMaxHeight().background(accent))
    }
    if (sub != null) Text(sub, color = haze2, fontSize = 12.sp)
}

/** Линия по точкам (подпись, значение); нажатие выбирает точку, под графиком — её описание [tip]. */
@Composable
internal fun LineChart(points: List<Pair<String, Double>>, fmt: (Double) -> String, tip: (Int) -> String) {
    if (points.isEmpty()) return
    // Keyed on points, so new data resets the selection to the last point.
    var sel by remember(points) { mutableIntStateOf(points.lastIndex) }
    // If every value is at most 0, 1.0 is used as the scale to avoid dividing by zero.
    val max = points.maxOf { it.second }.takeIf { it > 0 } ?: 1.0
    Text(fmt(max), color = haze2, fontSize = 11.sp, fontFamily = mono)
    Canvas(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 6.dp).pointerInput(points) {
        // A tap picks the nearest point. For example, width 300 with 5 points (lastIndex 4) and a
        // tap at x=200 gives 200/300·4 = 2.67, which rounds to index 3.
        detectTapGestures { o -> sel = (o.x / size.width * points.lastIndex).roundToInt().coerceIn(0, points.lastIndex) }
    }) {
        // A single point has no spacing and is drawn at x=0.
        val step = if (points.size > 1) size.width / points.lastIndex else 0f
        // Canvas y grows downward, so the value equal to max sits at the top edge and 0 sits at
        // the bottom.
        fun pt(i: Int) = Offset(i * step, size.height * (1 - (points[i].second / max).toFloat()))
        val path = Path().apply { points.indices.forEach { if (it == 0) moveTo(pt(it).x, pt(it).y) else lineTo(pt(it).x, pt(it).y) } }
        drawPath(path, accent, style = Stroke(2.dp.toPx()))
        drawCircle(paper, 4.dp.toPx(), pt(sel))
    }
    Text(tip(sel), color = paper, fontSize = 13.sp)
}

/** Слушатели по неделям: цветная часть — слушали и раньше, светлая — впервые; нажатие открывает неделю. */
@Composable
internal fun WeeksChart(weeks: List<JSONObject>) {
    if (weeks.isEmpty()) return
    var sel by remember(weeks) { mutableIntStateOf(weeks.lastIndex) }
    val max = (weeks.maxOf { it.optInt("listeners") }).coerceAtLeast(1).toFloat()
    Canvas(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 6.dp).pointerInput(weeks) {
        // Unlike LineChart, this picks the slot under the finger by truncating. For example, width
        // 300 with 6 weeks and a tap at 149 gives 2.98, which becomes index 2.
        detectTapGestures { o -> sel = (o.x / size.width * weeks.size).toInt().coerceIn(0, weeks.lastIndex) }
    }) {
        val slot = size.width / weeks.size
        weeks.forEachIndexed { i, w ->
            val all = size.height * w.optInt("listeners") / max
            val fresh = size.height * w.optInt("new") / max
            // Each bar takes the middle 70% of its slot, leaving 15% on both sides.
            val x = i * slot + slot * 0.15f
            val bw = slot * 0.7f
            // The lower part spans listeners minus new, the returning listeners, and is fully
            // opaque for the selected week. The second rect stacks the new listeners on top in
            // translucent paper.
            drawRect(accent.copy(alpha = if (i == sel) 1f else .7f), Offset(x, size.height - all + fresh), Size(bw, all - fresh))
            drawRect(paper.copy(alpha = .5f), Offset(x, size.height - all), Size(bw, fresh))
        }
    }
    val w = weeks[sel]
    // optDouble returns NaN when "ret" is missing, and then the return-rate suffix is left out.
    val ret = w.optDouble("ret").takeIf { !it.isNaN() }?.let { " · вернулись ${it.roundToInt()}%" }.orEmpty()
    Text("Неделя ${wk(str(w, "week"))} · ${plural(w.optInt("listeners"), "слушатель", "слушателя", "слушателей")}, впервые ${w.optInt("new")} · " +
        "${n1(w.optDouble("hours"))} ч$ret", color = paper, fontSize = 13.sp)
}

/** Одна цифра после запятой: 1,5. */
internal fun n1(x: Double): String = String.format(Locale("ru"), "%.1f", x)

/** День «2024-05-17» как «17.05». */
internal fun dm(day: String): String = day.split("-").let { if (it.size == 3) "${it[2]}.${it[1]}" else day }

/** Неделя по её понедельнику: «с 13.05». */
internal fun wk(week: String): String = "с " + dm(week)
