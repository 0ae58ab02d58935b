/*
 * Shows a screen that builds a short vertical video clip of one track on the phone and then offers
 * to view or share it. A keyed effect loads the track's JSON once. Everything below the top bar
 * waits for that JSON, and the track, karaoke lines, duration and hook end are all derived from
 * it. Remembered state holds the length choice, the lyrics toggle, busy flag, progress and output
 * URI. The build button hands these to runClip inside a coroutine and mirrors its
 * progress into both the UI and a notification; a non-null result unlocks the view and share
 * actions.
 */
package ru.dravitix.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

/** Экран «Клип для соцсетей»: параметры → локальная сборка → результат с «Поделиться». */
@Composable
fun ClipScreen(id: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // json песни (трек + karaoke + hook_s) — нужен и оболочке, и рендеру
    val json = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on id, so the request runs again only when the id changes; on failure json stays null
    // and the spinner below keeps showing.
    LaunchedEffect(id) {
        runCatching { Api.call("/api/tracks/$id") }.onSuccess { json.value = it }
    }

    // Read both by the chips and, at launch time, by the render coroutine, so changing it during a
    // build does not affect that build.
    val seconds = remember { mutableStateOf(30) }   // 0 = цельная, 15/30 — хук
    val showLyrics = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // Null hides the result block; set from the renderer's return value and cleared before each
    // new build.
    val outUri = remember { mutableStateOf<Uri?>(null) }

    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar("Клип для соцсетей")
        // Early return from the Column while json is null: only the top bar and a spinner are
        // drawn, and setting json.value later triggers recomposition into the full layout.
        val j = json.value ?: run {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
            return@Column
        }
        val track = Track.from(j)
        val kar = karaoke(j)
        // длительность из json, если она есть и положительна, иначе из трека
        val dur = j.optDouble("duration", track.duration).takeIf { !it.isNaN() && it > 0 } ?: track.duration
        // optDouble without a default returns NaN for a missing key; then the hook end is 30% of
        // the duration, e.g. dur 200 gives 60 seconds.
        val hookEnd = j.optDouble("hook_s").takeIf { !it.isNaN() } ?: (dur * 0.30)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Превью клипа 9:16 — название, диск и строка текста.
            Box(
                Modifier.fillMaxWidth(0.62f).aspectRatio(9f / 16f)
                    .clip(RoundedCornerShape(18.dp)).background(ink1),
                contentAlignment = Alignment.Center
            ) {
                val mag = rememberSpectrum(track.id, false)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(track.title, color = paper, fontSize = 14.sp, fontFamily = Unbounded,
                        textAlign = TextAlign.Center, maxLines = 2,
                        modifier = Modifier.padding(horizontal = 10.dp))
                    DiscScene(mag, track.cover, false,
                        Modifier.fillMaxWidth(0.8f).padding(top = 8.dp))
                    // The preview only approximates the clip: it shows just the first karaoke
                    // line, or an empty string if there are no lines.
                    if (showLyrics.value && kar != null) {
                        Text(kar.lines.firstOrNull() ?: "",
                            color = paper, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center, maxLines = 2,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
                    }
                    Text("melodeck.example", color = haze2, fontSize = 10.sp, fontFamily = Unbounded)
                }
            }
            Text("9:16 — для VK Клипов, Shorts, Reels, TikTok и историй", color = haze, fontSize = 13.sp,
                modifier = Modifier.padding(top = 10.dp))

            Text("Длина", color = paper, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair maps a seconds value to its label; 0 selects the whole song, and the
                // chip whose value equals seconds.value is drawn as selected.
                listOf(15 to "Хук 15 с", 30 to "Хук 30 с", 0 to "Целиком").forEach { (v, lbl) ->
                    Chip(lbl, seconds.value == v) { seconds.value = v }
                }
            }
            Text(
                if (seconds.value > 0) "Отрывок с припева — тот же, что в «Сканере»"
                else "Песня целиком: ${(dur / 60).toInt()}:${"%02d".format((dur % 60).toInt())}",
                color = haze2, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp))

            // The toggle exists only when karaoke data is present; without it showLyrics may stay
            // true but the renderer still receives null lyrics.
            if (kar != null) {
                Row(Modifier.fillMaxWidth().padding(top = 14.dp)
                    .clickable { showLyrics.value = !showLyrics.value },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Слова песни поверх", color = paper, fontSize = 15.sp,
                        modifier = Modifier.weight(1f))
                    Switch(checked = showLyrics.value, onCheckedChange = { showLyrics.value = it },
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.White,
                            checkedTrackColor = accent, uncheckedTrackColor = ink2))
                }
            }

            // While busy the button is replaced by the progress text and bar, so a second build
            // cannot be started until the current one finishes.
            if (busy.value) {
                Text("Собираю клип… ${(progress.floatValue * 100).toInt()}%",
                    color = paper, fontSize = 15.sp, modifier = Modifier.padding(top = 22.dp))
                LinearProgressIndicator(progress = { progress.floatValue },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = accent, trackColor = ink2)
            } else {
                Text("Собрать клип", color = Color.White, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 22.dp).fillMaxWidth().clip(RoundedCornerShape(26.dp))
                        .background(accent).clickable {
                            // Prefers source_url and falls back to audio_url when it is blank; a
                            // null from abs means there is nothing to render, so a toast is shown
                            // and no state changes.
                            val url = abs(str(j, "source_url").ifBlank { str(j, "audio_url") })
                            if (url == null) {
                                Toast.makeText(ctx, "У песни нет файла", Toast.LENGTH_LONG).show()
                                return@clickable
                            }
                            // Clearing the old URI hides the previous result while the new clip is
                            // built, and progress restarts at zero.
                            outUri.value = null
                            busy.value = true; progress.floatValue = 0f
                            scope.launch {
                                // The returned notification id ties together the start, the
                                // per-progress updates and the completion notice.
                                val notifId = ctx.startClipJob("Клип: ${track.title}")
                                val watch = launch {
                                    snapshotFlow { progress.floatValue }.collect { ctx.updateClipJob(notifId, it) }
                                }
                                // runClip takes the window from the hook (15/30 s) or the whole
                                // song, sends the start/done events and clears busy.
                                runClip(dur, hookEnd, id, kar, seconds, showLyrics, ctx, track, url,
                                    scope, progress, outUri, busy)
                                watch.cancel()
                                // A failed build leaves no result block and no completion
                                // notification.
                                val res = outUri.value
                                if (res != null) ctx.notifyClipDone(res, track.title, notifId)
                            }
                        }.padding(vertical = 14.dp))
            }

            // Copied into a local val so the click lambdas below capture a non-null Uri.
            val done = outUri.value
            if (done != null) {
                Text("Готово: клип в галерее, папка «Movies/TRACKCLIP»", color = Color(0xFF4ADE80),
                    fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("▶ Посмотреть", false) {
                        runCatching {
                            // runCatching keeps a tap from crashing when no activity can open
                            // video/mp4.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(done, "video/mp4")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        }
                    }
                    Chip("Поделиться", true) {
                        // The chooser lets the user pick the target app; the text extra adds the
                        // title, author and a track link built from id.
                        ctx.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "video/mp4"
                                putExtra(Intent.EXTRA_STREAM, done)
                                putExtra(Intent.EXTRA_TEXT,
                                    "${track.title} — ${track.author}\nhttps://melodeck.example/t/$id")
                                // Grants the receiving app read access to the content URI for the
                                // duration of that activity.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }, "Поделиться клипом"))
                    }
                }
            }

            Text("Клип собирается на телефоне и никуда не загружается. " +
                "Все дизайны и форматы (16:9, 1:1, 4:5) — в клип-студии на сайте.",
                color = haze2, fontSize = 12.sp, lineHeight = 17.sp,
                modifier = Modifier.padding(top = 22.dp, bottom = 24.dp))
        }
    }
}
