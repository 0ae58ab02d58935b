/*
 * Shows the list of items returned by /api/hangout, polling that endpoint every minute while the
 * screen is resumed. Each item holds a track object and an "at" timestamp. Tracks are resolved
 * through Library or built from the JSON by trackOf. Each row gets a relative-time badge from ago,
 * measured against the server's "now". A header row offers a back button and a link that sets the
 * offer preferences.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.repeatOnLifecycle
import org.json.JSONObject
import ru.dravitix.app.R
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

/**
 * Entry point that only delegates to DvizhScreen.
 */
@Composable
fun HangoutScreen() {
    DvizhScreen()
}

// Relative time label for a timestamp in seconds.
private fun ago(at: Double, now: Double): String {
    // Negative gaps, where "at" is later than "now", clamp to zero and read as "только что".
    // Integer division truncates, so d = 7300 gives 7300 / 3600 = 2, which is "2 ч назад".
    val d = (now - at).toLong().coerceAtLeast(0L)
    if (d < 60L) return "только что"
    if (d < 3600L) return "${d / 60} мин назад"
    if (d < 86400L) return "${d / 3600} ч назад"
    return "${d / 86400} дн назад"
}

// Prefer the track already known to the library; otherwise build one from the JSON.
private fun trackOf(o: JSONObject): Track = Library.track(o.optInt("id")) ?: Track(
    o.optInt("id"),
    o.str("title"),
    o.str("author"),
    o.str("handle"),
    abs(o.str("cover")),
    abs(o.str("src")),
    o.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it },
    null,
    o.str("genre"),
    o.str("subgenre"),
    0,
    false
)

@Composable
fun DvizhScreen() {
    val st = remember { mutableStateOf<JSONObject?>(null) }
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("dvizh", 0) }
    val offOffer = remember { mutableStateOf(prefs.getBoolean("offer_off", false)) }
    // LaunchedEffect(Unit) starts the polling once when the composable enters composition.
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below RESUMED and restarts
        // it on resume, so every return to the screen fetches at once.
        lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.RESUMED) {
            while (true) {
                // runCatching swallows network and parse errors, and responses without ok=true are
                // ignored. In either case st keeps its previous value, so the spinner stays up
                // until the first good response.
                runCatching { val o = org.json.JSONObject(ru.dravitix.app.net.Api.get("/api/hangout").string()); if (o.optBoolean("ok")) st.value = o }
                kotlinx.coroutines.delay(60_000)
            }
        }
    }
    // While no response has arrived, the composable draws only a centred spinner and returns
    // early.
    val res = st.value ?: run {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
        return
    }
    // A missing "now" yields NaN. In ago, NaN.toLong() is 0, so every badge would read "только
    // что".
    val now = res.optDouble("now")
    val arr = res.optJSONArray("items")
    // A missing "items" array gives an empty list. getJSONObject throws if an element is not an
    // object.
    val items = if (arr != null) List(arr.length()) { arr.getJSONObject(it) } else emptyList()

    // This is the shared list handed to every row. distinctBy keeps only the first item per track
    // id, so a track that appears in several items is listed once.
    val trackItems = items.map { trackOf(it.getJSONObject("track")) }.distinctBy { it.id }

    LazyColumn(Modifier.fillMaxSize(), state = rememberToTopList(), contentPadding = PaddingValues(bottom = 20.dp)) {
        item {
            val s = t.current
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { cur.value = Screen.MY }) {
                    Icon(painterResource(R.drawable.arrow_left), null, tint = H.value.txt, modifier = Modifier.size(20.dp))
                }
                Text(s.dvizh, style = MaterialTheme.typography.titleLarge, color = H.value.txt)
            }
        }
        item {
            val s = t.current
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(s.dvizhHint12, color = H.value.txtD, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.weight(1f))
                val clr = if (offOffer.value) H.value.txtD else accent
                Text(s.dvizhDone12, color = clr, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline, modifier = Modifier.clickable {
                    // Stores Int.MAX_VALUE under the per-user "offer_n_" key and sets the global
                    // offer_off flag. apply() writes asynchronously.
                    prefs.edit().putInt("offer_n_" + Api.uid(), Int.MAX_VALUE).putBoolean("offer_off", true).apply()
                    // Updating offOffer recomposes the link in the dimmed txtD colour, and the
                    // flag persists across visits through prefs.
                    offOffer.value = true
                    Toast.makeText(ctx, s.dvizhDoneToast, Toast.LENGTH_SHORT).show()
                    ru.dravitix.app.MainActivity.requestMe()
                })
            }
        }
        // The empty-state message is placed after the two header items, so the header stays
        // visible.
        if (items.isEmpty()) item {
            val s = t.current
            Box(Modifier.fillMaxWidth().padding(top = 120.dp), contentAlignment = Alignment.Center) {
                Text(s.dvizhEmpty, color = H.value.txtD, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 24.dp))
            }
        }
        items(items.size) { index ->
            val obj = items[index]
            // The track is rebuilt here for each row. The badge uses "at", which defaults to 0.0
            // when absent.
            val track = trackOf(obj.getJSONObject("track"))
            ru.dravitix.app.ui.views.TrackRow(track, trackItems, ctx, scope, small = true, badge = ago(obj.optDouble("at", 0.0), now))
        }
    }
}
