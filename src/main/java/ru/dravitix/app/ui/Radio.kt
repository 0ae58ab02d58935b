/*
 * Shows the radio tab. A file-level stations list is filled once from /api/radio/list. That list
 * gives the screen title, the tuner cells, and the slots that at() uses to map a finger position
 * to a station. While the Hub plays radio, the screen shows the Hub's own snapshot. Otherwise it
 * polls the air itself and times each poll with pollMs, so the next request lands just after the
 * current track ends. Each new track id is passed to RadioHist.saw, and RadioHist.items is listed
 * after the coming tracks.
 */
package ru.dravitix.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.RadioNow
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source

// Вкладка «Радио»: что в эфире (диск, название, автор, слушатели), слушать/стоп, тюнер радио,
// что дальше и что было.

/** Радио на тюнере (GET /api/radio/list): id, name, genre. */
private val stations = mutableStateOf<List<JSONObject>>(emptyList())

/** Через сколько спросить эфир снова: когда доиграет трек (но не реже раза в 30 с — слушатели). */
private fun pollMs(n: RadioNow?): Long =
    if (n == null) 5_000 else ((n.track.duration - n.offset) * 1000).toLong().coerceIn(1_000, 30_000) + 300

/** «Сейчас в эфире» радио [r]: снимок сразу, затем новый — по смене трека. */
fun radioNowLoop(r: Int = 0): Flow<RadioNow> = flow {
    // The loop never ends on its own; the flow stops only when its collector is cancelled.
    while (true) {
        // A failed request becomes null, so nothing is emitted and the next try waits the 5 s
        // fallback.
        val n = runCatching { Api.radioNow(r) }.getOrNull()
        if (n != null) emit(n)
        // Example: duration 180 s and offset 170.5 s give 9.5 s, or 9500 ms. That is inside
        // 1000–30000, so adding 300 gives 9800 ms. An offset past the end clamps to 1000 + 300 ms.
        delay(pollMs(n))
    }
}

/** Радио под пальцем: ширина тюнера без отступов [x0] по краям поровну делится между радио. */
internal fun at(x0: Float, box: PointerInputScope, x: Float): Int? {
    // This reads the shared stations list, so a touch before /api/radio/list has answered returns
    // null.
    val list = stations.value
    if (list.isEmpty()) return null
    // The slot comes from the finger's share of the inner width. Example: width 1000 px, x0 20,
    // five stations and x = 500 give 480 / 960 × 5 = 2.5, which is slot 2. Touches in the side
    // padding or past an edge clamp to the first or last slot.
    val i = ((x - x0) / (box.size.width - 2 * x0) * list.size).toInt().coerceIn(0, list.lastIndex)
    // Returns the station's id field, or 0 when the object has none.
    return list[i].optInt("id")
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RadioScreen() {
    val st by Hub.state.collectAsState()
    val station by Hub.station.collectAsState()
    val me = Session.me.collectAsState()
    val liked = Library.liked.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This runs when the screen enters composition. Because stations lives outside the composable,
    // a failed request leaves whatever list an earlier visit loaded.
    LaunchedEffect(Unit) {
        runCatching { Api.call("/api/radio/list").getJSONArray("radios") }
            .onSuccess { a -> stations.value = (0 until a.length()).map { a.getJSONObject(it) } }
    }
    // Restarts whenever the tuned station changes. Each pass calls loadRadioNow, then waits by
    // pollMs of the value produced so far, which is 5 s while that value is still null.
    val loaded by produceState<RadioNow?>(null, station) {
        while (true) { loadRadioNow(); delay(pollMs(value)) }
    }
    val onAir = st.source == Source.Radio
    // пока слушаем — снимок Хаба (тот трек, что звучит, и слушатели из heartbeat)
    val now = st.radio.takeIf { onAir } ?: loaded
    // Needs both radio as the source and actual playback; this is the flag the spectrum and the
    // disc receive.
    val playing = onAir && st.playing
    // «Стоп», пока эфир включён — и пока он грузится или ждёт буфер
    val listening = onAir && (st.playing || st.loading)
    // Keyed by track id, so RadioHist.saw runs once per track change and not on every
    // recomposition.
    LaunchedEffect(now?.track?.id) { now?.let { RadioHist.saw(it.track) } }
    val sp = rememberSpectrum(now?.track?.id, playing)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Falls back to «Эфир» until the list loads, or when the tuned id has no entry in it.
        val name = stations.value.firstOrNull { it.optInt("id") == station }?.optString("name") ?: "Эфир"
        Text("📻 $name", color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Until a snapshot exists, the subtitle reads «настраиваемся…» instead of a listener
        // count.
        Text(now?.let { "в эфире ${plural(it.listeners, "слушатель", "слушателя", "слушателей")}" } ?: "настраиваемся…",
            color = haze, fontSize = 13.sp)
        Box(Modifier.fillMaxWidth().height(240.dp).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            // 108 dp is converted to pixels before it goes to Ripples.
            val r = with(LocalDensity.current) { 108.dp.toPx() }
            Ripples(sp, null, r, Modifier.fillMaxSize())
            // Crossfade is keyed by the cover string, so the disc fades only when the cover
            // changes. With no track, the key is an empty string.
            Crossfade(now?.track?.cover.orEmpty(), label = "cover") { DiscSceneContent(sp, playing)(it) }
        }
        val t = now?.track
        if (t != null) {
            Text(t.title, Modifier.clickable { Nav.song(t.id) }, color = paper, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(t.author, Modifier.clickable { Nav.author(t.handle) }, color = haze, fontSize = 15.sp)
        }
        // One button toggles playback. While listening, including loading, it calls Hub.stop;
        // otherwise it calls Hub.playRadio with no station argument.
        Text(if (listening) "■ Стоп" else "▶ Слушать эфир",
            Modifier.padding(vertical = 12.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(accent)
                .clickable { if (listening) Hub.stop() else Hub.playRadio() }.padding(vertical = 12.dp),
            color = paper, fontWeight = FontWeight.Bold, fontSize = 16.sp, textAlign = TextAlign.Center)
        if (t != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                with(TrackTags(now, t)) { Content() }
            }
            FlowRow(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The trailing lambda gives TrackActions a way to start the radio again.
                with(TrackActions(t, me, scope, ctx, onAir, liked) { Hub.playRadio() }) { Content() }
            }
        }
        Tuner(station)
        // now!! below cannot throw, because this check passes only when now and its next list are
        // both non-null.
        if (!now?.next.isNullOrEmpty()) {
            RadioSection("Дальше в эфире")
            // Marks are appended in a fixed order: battle, air, explicit. Example: an explicit
            // battle track becomes «title 🥊 🅴».
            for (n in now!!.next) RadioRow(n.title + listOfNotNull(
                " 🥊".takeIf { n.battle != null }, " 🪙".takeIf { n.air }, " 🅴".takeIf { n.explicit }).joinToString(""),
                n.author) { Nav.song(n.id) }
        }
        // The «Было в эфире» section appears only once RadioHist.items has entries.
        if (RadioHist.items.isNotEmpty()) {
            RadioSection("Было в эфире")
            for (h in RadioHist.items) RadioRow(h.title, h.author) { Nav.song(h.id) }
        }
    }
}

/** Тюнер: названия радио в ряд; нажатие или драг по ряду включает радио под пальцем. */
@Composable
private fun Tuner(station: Int) {
    // While non-null, this id is highlighted instead of the tuned station.
    val drag = remember { mutableStateOf<Int?>(null) }
    // pointerInput(Unit) below never restarts, so it reads pick through this updated State instead
    // of holding a stale lambda.
    val pick = rememberUpdatedState { r: Int -> Hub.playRadio(r) }
    // This must equal the Row's 8 dp horizontal padding, because at() subtracts x0 at both edges
    // to find the strip that holds the names.
    val x0 = with(LocalDensity.current) { 8.dp.toPx() }
    val shown = drag.value ?: station
    RadioSection("Тюнер")
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ink2)
        .pointerInput(Unit) { val box = this; awaitPointerEventScope { while (true) awaitTunerDrag(x0, box, drag, pick) } }
        .padding(horizontal = 8.dp, vertical = 12.dp)) {
        for (s in stations.value) {
            val on = s.optInt("id") == shown
            // Equal weight gives every station the same width, which matches the equal slots at()
            // assumes.
            Text(s.optString("name"), Modifier.weight(1f), color = if (on) accent else haze,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, fontSize = 12.sp,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun RadioSection(title: String) =
    Text(title, Modifier.padding(top = 18.dp, bottom = 6.dp), color = haze2, fontSize = 13.sp, fontWeight = FontWeight.Bold)

@Composable
private fun RadioRow(title: String, author: String, onClick: () -> Unit) =
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        // Titles end with an ellipsis after one line; author names below are simply clipped.
        Text(title, color = paper, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(author, color = haze, fontSize = 13.sp, maxLines = 1)
    }
