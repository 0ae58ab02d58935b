package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

// Top-level helpers of the full player: karaoke lyrics parsing and position formatting.

// Timings are kept only when they match the lines one to one, never go back by more than
// 0.01 and span more than 3 seconds; otherwise the lyrics are shown unsynced.
fun karaoke(j: JSONObject): Kar? {
    val lines = str(j, "lyrics").lines().map { it.trim() }
        .filter { it.isNotEmpty() && !(it.startsWith("[") && it.endsWith("]")) }
    if (lines.isEmpty()) return null
    val arr = j.optJSONArray("lyricsTimings")
    // Non-numeric entries become NaN, which fails the comparisons below and leaves the lyrics
    // unsynced.
    val timings = (0 until (arr?.length() ?: 0)).map { arr!!.optDouble(it) }
    val synced = j.optBoolean("lyricsSync", true) && timings.size == lines.size && timings.size >= 2 &&
            timings.zipWithNext().all { (a, b) -> b >= a - 0.01 } && (timings.last() - timings.first()) > 3.0
    return Kar(lines, if (synced) timings else null)
}

/** Караоке трека [id] из его страницы (GET /api/tracks/{id}); нет текста или сети — null. */
suspend fun loadKaraoke(id: Int): Kar? = runCatching { karaoke(Api.call("/api/tracks/$id")) }.getOrNull()

/**
 * Negative positions show as 0:00, and minutes never roll into hours, so 3,725,000 ms gives 62:05.
 */
private fun fmt(ms: Long): String { val s = maxOf(ms / 1000, 0L); return "%d:%02d".format(s / 60, s % 60) }
