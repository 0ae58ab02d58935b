/*
 * Shows an event's participant teasers from the mixes endpoint. Each teaser is a tile with
 * playback, a blurred background and a disc that follow the song under the playhead, a position
 * bar and a vote button. MixesBlock owns one ExoPlayer shared by every tile and tracks the current
 * item in curId. play() switches or toggles that item and pauses the Hub player so only one plays.
 * A polling loop samples position every 250 ms and adds up listened time, reporting an item as
 * heard once it passes a threshold. Each successful vote reloads the list, so flags and counts
 * always come from the server.
 */
package ru.dravitix.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub

// Тизеры участников. Сервер отдаёт готовый список; здесь — плитки со своим
// плеером, Ken-Burns на фоне, счёт прослушанного и голосование.

private fun mixObjs(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }
/**
 * Cuts to whole seconds and clamps negatives to zero, so 75.9 gives "1:15" and -3.0 gives "0:00".
 * Minutes are never rolled into hours, so 3725 gives "62:05".
 */
private fun mmss(s: Double): String { val t = s.toInt().coerceAtLeast(0); return "%d:%02d".format(t / 60, t % 60) }

// Какая песня «на виду»: сегмент под плей-головкой или основная,
// если плей-голова за пределами сегментов.
private fun songAt(m: JSONObject, t: Double): JSONObject? {
    // A missing "segs" array gives an empty list, so the result falls straight back to "base".
    val segs = mixObjs(m.optJSONArray("segs"))
    // Each segment covers the half-open range [t0, t0+len): with t0=10 and len=5, t=12 matches but
    // t=15 does not. If segments overlap, the first one in server order wins. A missing t0 or len
    // reads as NaN, and any comparison with NaN is false.
    return segs.firstOrNull { t >= it.optDouble("t0") && t < it.optDouble("t0") + it.optDouble("len") }
        ?: m.optJSONObject("base")
}

// ── Блок «Тизеры участников» ──────────────────────────────────────────────
@Composable
fun MixesBlock(eid: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by Session.me.collectAsState()
    // Stays null until the first load succeeds, and the block draws nothing before that.
    var data by remember { mutableStateOf<JSONObject?>(null) }

    suspend fun load() {
        // A failed load is ignored and the old data stays on screen. A successful one replaces the
        // whole snapshot and recomposes every tile.
        runCatching { Api.call("/api/events/$eid/mixes") }.onSuccess { data = it }
    }

    // Без входа — на вкладку профиля; иначе отдать или забрать голос.
    fun vote(m: JSONObject) {
        if (me == null) {
            Nav.clear()
            currentTab.value = 4
            return
        }
        // The new state is the inverse of what the server last reported. Nothing flips locally, so
        // the button only changes after the reload.
        val on = !m.optBoolean("voted")
        scope.launch {
            runCatching {
                // Sending an item id casts the vote for that teaser. Sending JSON null withdraws
                // it.
                Api.call("/api/events/$eid/mix-vote", "POST",
                    Api.json(JSONObject().put("mixId", if (on) m.optInt("id") else JSONObject.NULL)))
            }.onSuccess {
                Toast.makeText(ctx, if (on) "Голос отдан этому тизеру" else "Голос забран",
                    Toast.LENGTH_SHORT).show()
                // The reload brings back fresh voted and votes fields, and that is what updates
                // the button.
                load()
            }.onFailure {
                Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Runs again when the event or the signed-in user id changes, because mine, voted and can_vote
    // are read from the response.
    LaunchedEffect(eid, me?.id) { load() }
    val d = data ?: return
    val items = mixObjs(d.optJSONArray("items"))
    val teaserOk = d.optBoolean("teaser_ok")
    // The whole block is hidden when there are no teasers and making one is not offered.
    if (items.isEmpty() && !teaserOk) return

    // Свой плеер для тизеров, отдельно от основного.
    val player = remember { ExoPlayer.Builder(ctx).build() }
    var curId by remember { mutableIntStateOf(0) }        // item id (0 = ни одного)
    var playing by remember { mutableStateOf(false) }
    var posSec by remember { mutableDoubleStateOf(0.0) }
    // Counts listened milliseconds for the current item only. It resets on every switch and grows
    // only while the player is actually playing.
    var heardMs by remember { mutableLongStateOf(0L) }
    // Holds ids already reported, so each item is marked at most once. It is plain remembered
    // memory and is lost when the block leaves composition.
    val heard = remember { mutableSetOf<Int>() }
    // Keyed on Unit, so the listener is attached once. Disposal also releases the player, so it
    // must not be used after the block leaves composition.
    DisposableEffect(Unit) {
        val l = object : Player.Listener {
            // Copies the player's real playing state into Compose, which drives the live flag, the
            // icon and the caption.
            override fun onIsPlayingChanged(p: Boolean) { playing = p }
        }
        player.addListener(l); onDispose { player.removeListener(l); player.release() }
    }
    // Заиграл основной плеер — тизер встаёт на паузу.
    val hub by Hub.state.collectAsState()
    // Runs only when the main player's flag changes: if it starts while a teaser plays, the teaser
    // pauses. The opposite direction is handled in play().
    LaunchedEffect(hub.playing) { if (hub.playing && player.isPlaying) player.pause() }

    // Ватчдог: позиция для плей-головки + подсчёт прослушанного (только когда
    // реально играет).
    LaunchedEffect(curId) {
        // A change of curId restarts this effect and cancels the previous loop.
        var last = System.currentTimeMillis()
        while (true) {
            delay(250)
            val now = System.currentTimeMillis()
            if (curId != 0) {
                posSec = player.currentPosition / 1000.0
                // Uses wall-clock time between ticks, not player position, so seeking forward adds
                // no listening time; each playing tick adds about 250 ms.
                if (player.isPlaying) heardMs += now - last
                val cur = items.firstOrNull { it.optInt("id") == curId }
                // Own teasers are never reported, and heard keeps each id to a single report.
                if (cur != null && curId !in heard && !cur.optBoolean("mine")) {
                    // The threshold is 80% of the duration, capped at 30 s. A 20 s teaser needs
                    // 16000 ms and a 60 s one needs 30000 ms. A missing duration defaults to 30 s,
                    // giving 24000 ms.
                    val need = (minOf(30.0, cur.optDouble("duration", 30.0) * 0.8)) * 1000
                    // The id is copied before launching, so the report names the item that crossed
                    // the threshold even if curId changes meanwhile.
                    if (heardMs >= need) { val mid = curId; heard.add(mid); scope.launch { markMixHeard(mid) } }
                }
            }
            // Updated on every tick, idle ones included, so resuming never adds an old gap.
            last = now
        }
    }

    // Тап по плитке: тот же — пауза/продолжить; другой — новый тизер в плеер,
    // счёт прослушанного сначала.
    fun play(m: JSONObject) {
        val iid = m.optInt("id")
        // Tapping the same tile toggles play and pause without touching position or counters.
        if (iid == curId) {
            if (player.isPlaying) player.pause() else {
                Hub.player.pause(); player.play()   // основной плеер — на паузу
            }
            return
        }
        // Counters reset before the source is resolved, so the bar and meta line start at zero for
        // the new item.
        curId = iid; heardMs = 0L; posSec = 0.0
        // With no usable audio URL, the player is emptied and nothing plays, but the tile still
        // becomes current.
        val src = abs(str(m, "audio")) ?: run { player.clearMediaItems(); return }
        player.setMediaItem(MediaItem.fromUri(src)); player.prepare()
        Hub.player.pause()
        player.play()
    }

    Column(Modifier.padding(top = 22.dp)) {
        Text("🎬 Тизеры участников", color = Paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        val canVote = d.optBoolean("can_vote")
        // The first matching case wins. An empty list explains teasers even while voting is open;
        // after that come open voting, shown results, then a closed notice.
        val why = when {
            items.isEmpty() -> "Тизеров пока нет. Тизер — общий радиоролик ивента: основа и строчки песен участников."
            canVote -> "Послушайте тизеры и отдайте голос лучшему — один на ивент, можно передумать. Голосовать можно, послушав тизер хотя бы 30 секунд. Счёт скрыт до итогов."
            d.optBoolean("show_votes") -> "Итоги голосования за тизеры."
            else -> "Голосование за тизеры закончилось."
        }
        Text(why, color = Haze, fontSize = 13.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))

        // Плитки: текущая — квадрат с диском, остальные — 16:9.
        items.forEach { m ->
            val iid = m.optInt("id"); val isCur = iid == curId
            // Only the current tile follows the playhead. Other tiles show the song at 0 s: the
            // segment starting there, or the base.
            val pos = if (isCur) posSec else 0.0
            val song = songAt(m, pos)
            // A missing duration becomes 0, which disables the seek bar and shows "0:00".
            val dur = m.optDouble("duration", 0.0)
            Column(Modifier.padding(vertical = 8.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(Ink1)) {
            // Live means current and really playing. It drives the zoom, the pulse, the icon and
            // the caption.
            val live = isCur && playing
            val spec = rememberSpectrum(if (isCur) -iid else null, live, { player.currentPosition },
                if (isCur) iid else null)
            // Each tile runs its own infinite transition. Zoom goes from 1 to 1.14 over 14 s and
            // back; the dot pulses between 1 and 0.25 every 700 ms.
            val transition = rememberInfiniteTransition(label = "mix")
            val zoom by transition.animateFloat(1f, 1.14f,
                infiniteRepeatable(tween(14000), RepeatMode.Reverse), label = "zoom")
            val dot by transition.animateFloat(1f, 0.25f,
                infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dot")
            // The current tile is square and the others are 16:9. A tap anywhere toggles or
            // switches playback.
            Box(Modifier.fillMaxWidth()
                .aspectRatio(if (isCur) 1f else 16f / 9f)
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .background(Color.Black)
                .clickable { play(m) }) {
                // Фон — размытая обложка песни под плей-головкой.
                Crossfade(abs(song?.let { str(it, "cover") }), animationSpec = tween(700), label = "bg") { u ->
                    AsyncImage(model = u,
                        contentDescription = null, modifier = Modifier.fillMaxSize().graphicsLayer {
                            // Zoom applies only while live, so idle tiles stay at scale 1 even
                            // though the animation keeps running. Blur is added only on API 31 and
                            // up, where Compose supports it.
                            val z = if (live) zoom else 1f; scaleX = z; scaleY = z }
                            .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(24.dp) else Modifier),
                        contentScale = ContentScale.Crop, alpha = 0.45f)
                }
                if (isCur) {
                    Column(Modifier.fillMaxSize()) {
                        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Uses the smaller side in pixels, so the ripples fit a square.
                            val px = with(LocalDensity.current) { minOf(maxWidth, maxHeight).toPx() }
                            // Radius is 1.3*(px/2/1.52). For px=600 that is 300/1.52≈197.4, times
                            // 1.3 ≈ 256.6, just past the edge of the 0.66 disc at 198.
                            Ripples(spec, null, 1.3f * (px / 2 / 1.52f), Modifier.fillMaxSize())
                            // Keyed on the cover URL, so the disc fades only when the playhead
                            // enters a song with a different cover.
                            Crossfade(abs(song?.let { str(it, "cover") }), animationSpec = tween(700),
                                label = "disc") { u ->
                                AsyncImage(model = u, contentDescription = null,
                                    modifier = Modifier.fillMaxSize(0.66f).clip(CircleShape).background(Ink2),
                                    contentScale = ContentScale.Crop)
                            }
                        }
                        // The end padding leaves room for the 48 dp button at the bottom right.
                        Box(Modifier.fillMaxWidth().padding(start = 16.dp, end = 72.dp, bottom = 12.dp)) {
                            MixCaption(live, dot, song)
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A square slot as tall as the row, holding the disc at 78% of its size.
                        Box(Modifier.fillMaxHeight().aspectRatio(1f), contentAlignment = Alignment.Center) {
                            AsyncImage(model = abs(song?.let { str(it, "cover") }), contentDescription = null,
                                modifier = Modifier.fillMaxSize(0.78f).clip(CircleShape).background(Ink2),
                                contentScale = ContentScale.Crop)
                        }
                        Spacer(Modifier.width(10.dp))
                        Box(Modifier.weight(1f)) {
                            MixCaption(live, dot, song)
                        }
                    }
                }
                // Drawn last so it sits above the background and the disc. It only shows state;
                // the tile's clickable handles the tap.
                Box(Modifier.align(Alignment.BottomEnd).padding(10.dp).size(48.dp)
                    .clip(CircleShape).background(Accent), contentAlignment = Alignment.Center) {
                    Icon(if (live) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (live) "Пауза" else "Слушать", tint = Color.White)
                }
            }
            if (isCur) {
                // Only the current tile gets a position bar, since the shared player holds only
                // that item.
                SeekBarFor(player, pos, dur)
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(model = abs(str(m, "avatar")), contentDescription = null,
                    modifier = Modifier.size(30.dp).clip(CircleShape).background(Ink2),
                    contentScale = ContentScale.Crop)
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    // Tapping the name passes the author's handle to Nav.author.
                    Text((if (m.optBoolean("winner")) "🏆 " else "") + "Тизер · " + str(m, "name"),
                        modifier = Modifier.clickable { Nav.author(str(m, "handle")) },
                        color = Paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // Votes that are JSON null, while results are hidden, drop out of the meta
                    // line through listOfNotNull.
                    val votes = if (m.isNull("votes")) null else m.optInt("votes")
                    // The meta line holds the time (with live position on the current tile), the
                    // segment count in the right plural form, and votes when present, joined with
                    // dots.
                    Text(listOfNotNull(
                        if (isCur) mmss(posSec) + " / " + mmss(dur) else mmss(dur),
                        plural(m.optJSONArray("segs")?.length() ?: 0, "кусок", "куска", "кусков"),
                        votes?.let { "голосов: $it" }
                    ).joinToString(" · "), color = Haze2, fontSize = 12.sp, fontFamily = mono, maxLines = 1)
                }
                // Vote controls appear only while voting is open.
                if (canVote) {
                    // Your own teaser shows a label instead of a button, so you cannot vote for it
                    // here.
                    if (m.optBoolean("mine")) {
                        Text("ваш", color = Haze2, fontSize = 12.sp)
                    } else {
                        val voted = m.optBoolean("voted")
                        Text(if (voted) "✓ Голос" else "Голос",
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(if (voted) Accent else Ink2)
                                .clickable { vote(m) }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            }
        }

        if (teaserOk) {
            Text("✂️ Собрать свой тизер",
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(50)).background(Ink2)
                    .clickable {
                        // runCatching swallows the failure when no app can open the link, so the
                        // tap then does nothing.
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://app.example/mixer.html?event=$eid"))) }
                    }
                    .padding(vertical = 12.dp),
                color = Paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text("Редактор открывается на сайте — удобнее на компьютере: там волны песен и точная подгонка кусков.",
                modifier = Modifier.padding(top = 6.dp), color = Haze2, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

// Подпись на плитке: «● СЕЙЧАС ЗВУЧИТ» (мигает) или «ТИЗЕР», под ней — песня.
@Composable
private fun MixCaption(live: Boolean, tzPulse: Float, song: JSONObject?) {
    Column {
        // The pulse affects alpha only when live; otherwise the label stays fully opaque.
        Text(if (live) "● СЕЙЧАС ЗВУЧИТ" else "ТИЗЕР",
            color = if (live) Accent else Haze, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.graphicsLayer { alpha = if (!live) 1f else tzPulse },
            fontFamily = mono, letterSpacing = 1.sp)
        // Keyed on the song object. When the playhead crosses into another song, the new title
        // slides up from below while the old one slides up and out.
        AnimatedContent(song, transitionSpec = {
            (slideInVertically { it / 2 } + fadeIn()) togetherWith
                (slideOutVertically { -it / 2 } + fadeOut())
        }, label = "cap") { s ->
            if (s != null) {
                // A missing title shows an empty line rather than removing it.
                Text(str(s, "title") ?: "", color = Paper, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

// Ползунок позиции текущего тизера.
@Composable
private fun SeekBarFor(player: ExoPlayer, posSec: Double, durSec: Double) {
    // Seconds become whole milliseconds by truncation, so 42.5 s gives 42500.
    val durMs = (durSec * 1000).toLong(); val posMs = (posSec * 1000).toLong()
    // Enabled only for a positive duration. The callback value is cut to Long and sent straight to
    // this block's player.
    SeekBar(posMs, durMs, durMs > 0, Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) { player.seekTo(it.toLong()) }
}
