/*
 * Builds a short vertical video clip for one track and reflects it in screen state. The chosen
 * length and lyrics toggle fix the time window, a "start" event is posted, then the spectrum fetch
 * and ClipMaker rendering run on IO. Progress updates go to progState, and the result URI goes to
 * doneState. Failures show a toast, while cancellation is rethrown.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dravitix.app.clip.ClipMaker
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

// Сборка клипа: события start/done на бэк, рендер в IO, прогресс и результат — в состояние экрана.
internal suspend fun runClip(
    dur: Double,
    hook: Double,
    id: Int,
    kar: Kar?,
    lenState: MutableState<Int>,
    lyricsState: MutableState<Boolean>,
    ctx: Context,
    track: Track,
    src: String,
    scope: CoroutineScope,
    progState: MutableFloatState,
    doneState: MutableState<Uri?>,
    busyState: MutableState<Boolean>,
) {
    // 0 = целиком (вся длительность трека); сверху добавляется 3.5 с.
    val len = lenState.value
    // Lyrics count only when karaoke data exists, so a toggle left on for a track without kar
    // yields false.
    val lyrics = lyricsState.value && kar != null
    // Adds 3.5 s to the window: len 15 gives 18.5, and len 0 with dur 200 gives 203.5.
    val clipLen = (if (len > 0) len.toDouble() else dur) + 3.5
    // Начало окна — от хука, в пределах трека; для целого трека — с нуля.
    val start = if (len > 0) hook.coerceIn(0.0, (dur - len).coerceAtLeast(0.0)) else 0.0
    // Shared payload for both events; each send parses a fresh copy, so adding "ev" never alters
    // obj.
    val obj = JSONObject().put("tid", id).put("fmt", "9x16")
        .put("scene", "disc")
        .put("len", len)
        .put("lyrics", lyrics).put("mobile", true)
        .put("mime", "video/mp4").put("src", "app")
    // Event errors are swallowed, so rendering proceeds even if the backend is unreachable.
    runCatching { Api.call("/api/clip/ev", "POST", Api.json(JSONObject(obj.toString()).put("ev", "start"))) }
    runCatching {
        withContext(Dispatchers.IO) {
            // Спектр — best-effort: нет/ошибка → клип без спектра.
            val spec = runCatching {
                // A non-object response fails the cast, and the inner runCatching turns that into
                // a null spectrum.
                val a = Api.call("/api/tracks/$id/analysis") as JSONObject
                val s = a.getJSONObject("spectrum")
                ClipMaker.Spec(
                    s.optInt("bands", 16), s.optDouble("fps", 30.0),
                    s.optInt("n"), Base64.decode(s.optString("data"), Base64.DEFAULT))
            }.getOrNull()
            // Без текста — пустые строки; тайминги передаются как есть.
            val lines = if (lyrics && kar != null) kar.lines else emptyList()
            // The progress callback relaunches on scope to write the float state outside the IO
            // context.
            ClipMaker(ctx).make(ClipMaker.Input(
                id, track.title, track.author, track.cover,
                src, start, clipLen,
                lines, kar?.times,
                spec)) { f -> scope.launch { progState.floatValue = f } }
        }
    }.onSuccess { uri ->
        doneState.value = uri
        // The URI is already published, so a failed "done" event does not affect the result.
        runCatching { Api.call("/api/clip/ev", "POST", Api.json(JSONObject(obj.toString()).put("ev", "done"))) }
    }.onFailure { e -> if (e is CancellationException) throw e; Toast.makeText(ctx, "Не получилось: " + e.message, Toast.LENGTH_LONG).show() }
    busyState.value = false
}
