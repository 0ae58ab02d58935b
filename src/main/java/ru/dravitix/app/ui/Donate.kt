package ru.dravitix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.str

fun donateLinks(a: JSONArray?): List<JSONObject> =
    (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }.filter { it.str("url").startsWith("https://") }

@Composable
fun DonateBlock(links: List<JSONObject>, uid: Int, tid: Int? = null, modifier: Modifier = Modifier, level: Boolean = false) {
    // Nothing is drawn for an empty list or a non-positive uid, so callers can pass the initial
    // (0, empty) result of songDonate straight in; this return comes before any remember call.
    if (links.isEmpty() || uid <= 0) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The about flag is held separately by each DonateBlock and flipped by the round "i" button,
    // which shows or hides the explanatory text under the header.
    var about by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()
        .clip(RoundedCornerShape(18.dp))
        .background(Brush.horizontalGradient(listOf(accent.copy(alpha = 0.14f), Color(0xFF7C3AED).copy(alpha = 0.06f))))
        .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
        .padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(Color(0xFFFFE8F1)).border(2.dp, accent, CircleShape),
                contentAlignment = Alignment.Center) { Text("🧸", fontSize = 22.sp) }
            Spacer(Modifier.width(12.dp))
            Text("Отправить донат", color = paper, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(26.dp).clip(CircleShape)
                .border(1.dp, if (about) paper else haze.copy(alpha = 0.5f), CircleShape)
                .clickable { about = !about }, contentAlignment = Alignment.Center) {
                Text("i", color = if (about) paper else haze, fontSize = 14.sp, fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Bold)
            }
        }
        if (about) Text("Деньги получает сам автор, напрямую через сервис. DRAVITIX их не видит и комиссию не берёт.",
            color = haze, fontSize = 14.sp, lineHeight = 20.sp,
            modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(Color(0xFF1A1030))
                .padding(horizontal = 12.dp, vertical = 10.dp))
        Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start) {
            for (d in links) {
                Row(Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(50)).background(Color(0x8C0A0713))
                    .border(1.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(50))
                    .clickable {
                        // The click report is launched in the composable's scope, while the
                        // activity start below runs at once on the same tap, so the link opens
                        // without waiting for the network; runCatching discards any failure of the
                        // report. tid is sent as JSON null when absent, so the key is always
                        // present in the body.
                        scope.launch {
                            runCatching {
                                val body = Api.json(JSONObject().put("uid", uid)
                                    .put("tid", tid ?: JSONObject.NULL).put("kind", d.str("kind")).put("src", "app"))
                                Api.call("/api/donate/click", "POST", body)
                            }
                        }
                        // runCatching keeps a failed startActivity, for example when no app can
                        // handle the URL, from crashing the tap handler.
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(d.str("url")))) }
                    }
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {
                    // A blank label falls back to "Донат" (Donate), and kind "kf" adds a small
                    // "foreign cards" note after it.
                    Text(d.str("label").ifBlank { "Донат" }, color = paper, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1)
                    if (d.str("kind") == "kf") {
                        Spacer(Modifier.width(6.dp))
                        Text("зарубежные карты", color = haze, fontSize = 12.sp, maxLines = 1)
                    }
                    Spacer(Modifier.width(6.dp))
                    Text("↗", color = haze, fontSize = 14.sp)
                }
            }
        }
    }
}

/** uid и донат-ссылки автора трека, загруженные из профиля автора по handle. */
@Composable
fun songDonate(handle: String): Pair<Int, List<JSONObject>> {
    // The state is keyed on handle, so a new handle resets the result to (0, empty) until its own
    // fetch succeeds, and DonateBlock hides itself meanwhile.
    var res by remember(handle) { mutableStateOf(0 to listOf<JSONObject>()) }
    LaunchedEffect(handle) {
        // A leading @ is stripped, so "@foo" requests /api/authors/foo; a blank handle ends the
        // effect without a request, leaving the result at (0, empty).
        val h = handle.removePrefix("@").ifBlank { return@LaunchedEffect }
        // On failure the previous state stays unchanged; optInt yields 0 when uid is missing,
        // which again makes DonateBlock draw nothing.
        runCatching { Api.call("/api/authors/" + Uri.encode(h)) }
            .onSuccess { res = it.optInt("uid") to donateLinks(it.optJSONArray("donate")) }
    }
    return res
}

/** первая донат-ссылка автора трека. null — ссылок нет, они ещё не загружены или userId не задан. */
@Composable
fun donateFirst(track: Track?): JSONObject? {
    if (track == null || track.userId <= 0) return null
    // The effect is keyed on userId, so it runs again only when the track's user changes, while
    // the return value is read from DonCache.links on every composition.
    LaunchedEffect(track.userId) { DonCache.ensure(track.userId, track.handle) }
    return DonCache.links[track.userId]?.firstOrNull()
}

/** круглая кнопка-медведь 🧸. */
@Composable
fun BearCircle(size: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier = modifier.size(size).clip(CircleShape).background(Color(0xFFFFE8F1))
        .border(2.dp, accent, CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // The emoji size scales with the circle, so a 42.dp circle gives 42 × 0.46 ≈ 19.3 sp.
        Text("🧸", fontSize = (size.value * 0.46f).sp)
    }
}
