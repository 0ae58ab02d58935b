/*
 * Shows a full-screen QR dialog that any caller opens by putting a path and caption into a shared
 * state flow. QrHost collects that flow and draws nothing while it is null. For a non-null target
 * it raises window brightness, downloads an SVG on the IO dispatcher and turns it into horizontal
 * runs with parseQr. It paints those runs on a Canvas. Dismissing the dialog writes null back to
 * the flow, which removes it from composition and restores the old brightness.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.dravitix.app.net.Api

/**
 * Диалог QR можно открыть из любого места UI через [Qr.show].
 */
object Qr {
    /**
     * Null means the dialog is closed. The first element is sent to the server and shown under the
     * code, and the second is the heading.
     */
    val open = MutableStateFlow<Pair<String, String>?>(null) // (api-путь, подпись)
    fun show(path: String, title: String) { open.value = path to title }
}

/** QR на весь экран: SVG загружается с сервера, из `<path … M/H>` собираются горизонтальные
 * отрезки модулей, которые затем рисуются прямоугольниками. */

internal fun parseQr(svg: String): QrMatrix? {
    // The module count comes from the viewBox width, so viewBox="0 0 29 29" gives 29. The height
    // is ignored, and without a viewBox the result is null.
    val size = Regex("viewBox=\"0 0 (\\d+) \\d+\"").find(svg)?.groupValues?.get(1)?.toIntOrNull()
        ?: return null
    // Takes the first path whose stroke attribute comes before d, then tries the order with stroke
    // after d. It returns null if neither matches.
    val d = Regex("<path[^>]*stroke=\"[^\"]*\"[^>]*d=\"([^\"]+)\"").find(svg)?.groupValues?.get(1)
        ?: Regex("<path[^>]*d=\"([^\"]+)\"[^>]*stroke=").find(svg)?.groupValues?.get(1)
        ?: return null
    // Splits the path data into command letters and signed decimal numbers, so separators such as
    // spaces and commas disappear.
    val tok = Regex("[MmHhVv]|-?\\d+(?:\\.\\d+)?").findAll(d).map { it.value }.toList()
    // Each triple is start x, stroke-centre y and run width, all in module units.
    val r = mutableListOf<Triple<Float, Float, Float>>()
    var x = 0f; var y = 0f
    var i = 0
    while (i < tok.size) {
        // M/m set or shift the pen by two numbers. H gives an absolute end, so its width is v - x,
        // and h gives the width directly. For "M4 4.5h7" the result is the run (4, 4.5, 7) and x
        // becomes 11. V, v and their numbers fall into the skip branch one token at a time.
        when (tok[i]) {
            "M", "m" -> { if (tok[i] == "M") { x = tok[i+1].toFloat(); y = tok[i+2].toFloat() } else { x += tok[i+1].toFloat(); y += tok[i+2].toFloat() }; i += 3 }
            "H" -> { val v = tok[i+1].toFloat(); r.add(Triple(x, y, v - x)); x = v; i += 2 }
            "h" -> { val v = tok[i+1].toFloat(); r.add(Triple(x, y, v)); x += v; i += 2 }
            else -> i++  // прочие токены пропускаются
        }
    }
    return QrMatrix(size, r)
}

@Composable
fun QrHost() {
    // Returning early while the flow is null keeps the dialog and the brightness effect out of
    // composition.
    val target = Qr.open.collectAsState().value ?: return
    val (path, title) = target
    val ctx = LocalContext.current
    // На время показа QR поднимаем яркость экрана до максимума. По закрытии — возвращаем как было.
    DisposableEffect(Unit) {
        val win = (ctx as? Activity)?.window
        val old = win?.attributes?.screenBrightness
        win?.let {
            // The attributes are copied, changed and assigned back, because the window applies new
            // brightness only through that assignment.
            val lp = it.attributes
            lp.screenBrightness = 1f
            it.attributes = lp
        }
        onDispose {
            win?.let {
                val lp = it.attributes
                // Falls back to the platform "no override" value if no earlier brightness was
                // read.
                lp.screenBrightness = old ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                it.attributes = lp
            }
        }
    }
    // Starts as null, which shows the spinner, and reloads whenever path changes.
    val qr by produceState<QrMatrix?>(null, path) {
        value = withContext(Dispatchers.IO) {
            // Network errors, non-success responses and unparsable SVG all produce null, so the
            // spinner simply stays.
            runCatching {
                val req = Request.Builder().url("https://app.example/qr.svg?u=${Uri.encode(path)}").build()
                Api.http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) parseQr(resp.body!!.string()) else null
                }
            }.getOrNull()
        }
    }
    // A full-width dialog lets the black column cover the whole screen. Back or an outside tap
    // clears the target.
    Dialog(onDismissRequest = { Qr.open.value = null },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // A tap anywhere on the column closes the dialog as well.
        Column(Modifier.fillMaxSize().background(Ink)
            .clickableNoRipple { Qr.open.value = null }.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text("Покажите соседу", color = Haze, fontSize = 14.sp, fontFamily = mono)
            Text(title, color = Paper, fontSize = 22.sp, fontFamily = unbounded, textAlign = TextAlign.Center,
                lineHeight = 27.sp, modifier = Modifier.padding(top = 8.dp, bottom = 18.dp))
            Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(18.dp)).background(Color.White)
                    .padding(14.dp), contentAlignment = Alignment.Center) {
                val m = qr
                if (m == null) CircularProgressIndicator(color = Accent)
                else Canvas(Modifier.fillMaxSize()) {
                    // Pixels per module: a 290 px canvas with 29 modules gives s = 10.
                    val s = size.minDimension / m.size
                    val o = 0.6f  // перекрытие соседних прямоугольников
                    val ink = Color(0xFF0A0713)
                    for ((rx, ry, rw) in m.runs)
                        // Runs are stroke centrelines, so each rectangle's top sits half a module
                        // above ry. With s = 10, the run (4, 4.5, 7) fills from (40, 40) with size
                        // 70.6 × 10.6.
                        drawRect(ink, Offset(rx * s, (ry - 0.5f) * s), Size(rw * s + o, s + o))
                }
            }
            Text("app.example${path}", color = Haze, fontSize = 13.sp, fontFamily = mono,
                modifier = Modifier.padding(top = 16.dp))
            Text("Нажмите, чтобы закрыть", color = Haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 18.dp))
        }
    }
}
