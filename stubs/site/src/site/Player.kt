// The site's stand-in (stubs/site): the Player area's endpoints.
package site

import java.util.Base64
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * The radios: one shared schedule each over the catalog (the broadcast over all of it, the others
 * over one genre), played by wall-clock time from the Unix epoch, so every listener hears the same
 * second. Listeners are the heartbeats of the last [HB_ALIVE] seconds.
 */
private object Radio {
    const val HB_ALIVE = 75.0
    class Station(val id: Int, val name: String, val genre: String)
    val stations: List<Station> by lazy {
        listOf(Station(0, "Эфир", "")) + Store.genres.keys.mapIndexed { i, g -> Station(i + 1, g, g) }
    }
    /** sid → (radio, when, listening) */
    class Beat(val radio: Int, val at: Double, val listening: Boolean)
    val beats = HashMap<String, Beat>()

    fun station(r: Int) = stations.getOrNull(r) ?: throw HttpError(404, "Нет такого радио")
    fun list(s: Station) = Store.tracks.values.filter { it.visible && !it.isMix && (s.genre.isEmpty() || it.genre == s.genre) }
        .sortedBy { it.id }

    /** (index in the endless schedule, track, seconds into it) at [t]. */
    fun at(s: Station, t: Double): Triple<Long, Track, Double> {
        val l = list(s).ifEmpty { throw HttpError(404, "В этом эфире пока нет песен") }
        val total = l.sumOf { it.duration }
        val cycle = Math.floor(t / total).toLong()
        var off = t - cycle * total
        for ((i, tr) in l.withIndex()) {
            if (off < tr.duration) return Triple(cycle * l.size + i, tr, off)
            off -= tr.duration
        }
        return Triple(cycle * l.size + l.size - 1, l.last(), l.last().duration)
    }

    fun listeners(r: Int): Int {
        val since = now() - HB_ALIVE
        beats.values.removeAll { it.at < since }
        return beats.values.count { it.radio == r && it.listening }
    }
}

private fun onAir(t: Track) = t.extra.optDouble("radio_until", 0.0).let { !it.isNaN() && it > now() }
private fun battleOf(t: Track): Int? = t.extra.optInt("battle", 0).takeIf { it > 0 }

/** GET /api/tracks/{id}/analysis: 16 band levels (0..255) per frame of the track's own audio. */
private fun analysis(t: Track): JSONObject {
    val wav = Store.wav(t)
    val rate = 8000; val fps = 20; val bands = 16; val win = 256
    val samples = (wav.size - 44) / 2
    val n = samples * fps / rate
    val data = ByteArray(n * bands)
    fun sample(i: Int) = (wav[44 + 2 * i].toInt() and 0xFF or (wav[45 + 2 * i].toInt() shl 8)).toShort() / 32768.0
    for (f in 0 until n) {
        val start = (f.toLong() * rate / fps).toInt().coerceAtMost(samples - win)
        for (b in 0 until bands) {
            // bands spread log-like over 60 Hz … 4 kHz; magnitude of that frequency in the window
            val hz = 60.0 * Math.pow(4000.0 / 60.0, b / (bands - 1.0))
            var re = 0.0; var im = 0.0
            for (k in 0 until win) {
                val v = sample(start + k) * (0.5 - 0.5 * cos(2 * PI * k / win))
                re += v * cos(2 * PI * hz * k / rate); im -= v * sin(2 * PI * hz * k / rate)
            }
            val mag = sqrt(re * re + im * im) / (win / 4)
            data[f * bands + b] = (sqrt(mag).coerceAtMost(1.0) * 255).toInt().toByte()
        }
    }
    return obj("spectrum" to obj("bands" to bands, "fps" to fps, "n" to n,
        "data" to Base64.getEncoder().encodeToString(data)))
}

private val spectra = HashMap<Int, JSONObject>()

fun playerRoutes(r: Router) {
    r.get("/api/radio/list") { q ->
        obj("radios" to jarr(Radio.stations.map { s ->
            val cur = runCatching { Radio.at(s, now()).second }.getOrNull()
            obj("id" to s.id, "name" to s.name, "genre" to s.genre, "listeners" to Radio.listeners(s.id),
                "now" to cur?.let { "${it.title} — ${Store.authors[it.handle]?.name ?: it.handle}" })
        }))
    }
    r.get("/api/radio/now") { q ->
        val s = Radio.station(q.qi("r", 0))
        val t = now()
        val (seq, tr, off) = Radio.at(s, t)
        val list = Radio.list(s)
        val i = list.indexOf(tr)
        val next = (1..minOf(5, list.size - 1)).map { list[(i + it) % list.size] }.map { n ->
            obj("id" to n.id, "title" to n.title, "author" to (Store.authors[n.handle]?.name ?: n.handle),
                "handle" to n.handle, "air" to onAir(n), "battle" to battleOf(n), "explicit" to n.explicit)
        }
        obj("radio" to obj("id" to s.id, "name" to s.name, "genre" to s.genre),
            "track" to Store.trackJson(tr, q.user), "offset" to off, "seq" to seq, "next" to jarr(next),
            "listeners" to Radio.listeners(s.id), "battle" to battleOf(tr))
    }
    // body {sid, radio, track, listening}: listening=false is the listener leaving
    r.post("/api/radio/hb") { q ->
        val sid = q.json.s("sid").ifEmpty { throw HttpError(400, "Нет sid") }
        val radio = q.json.optInt("radio")
        Radio.station(radio)
        Radio.beats[sid] = Radio.Beat(radio, now(), q.json.optBoolean("listening"))
        obj("listeners" to Radio.listeners(radio))
    }
    // tracks whose energy (0..100) is nearest the level: those within 15, at least the 3 nearest
    r.get("/api/mood") { q ->
        val level = q.qi("level", 50).coerceIn(0, 100)
        val all = Store.tracks.values.filter { it.visible && !it.isMix }.sortedBy { abs(it.energy - level) }
        val near = all.filterIndexed { i, t -> i < 3 || abs(t.energy - level) <= 15 }
        obj("level" to level, "items" to jarr(near.map { t ->
            obj("id" to t.id, "title" to t.title, "e" to t.energy / 100.0, "src" to "/media/${t.id}.wav",
                "author" to (Store.authors[t.handle]?.name ?: t.handle), "handle" to t.handle,
                "explicit" to t.explicit, "bpm" to t.bpm, "mkey" to t.mkey)
        }))
    }
    // the scanner: ev = shown (the hook was heard 3 s) | full (listened in full); the track's
    // scan_shown / scan_full count them
    r.post("/api/tracks/{id}/scan") { q ->
        val t = Store.track(q.int("id"))
        val ev = q.q("ev")
        if (ev != "shown" && ev != "full") throw HttpError(400, "Неизвестное событие")
        Store.events += Event("scan_$ev", t.id, q.user?.id ?: 0)
        t.extra.put("scan_$ev", t.extra.optInt("scan_$ev") + 1); null
    }
    r.get("/api/tracks/{id}/analysis") { q ->
        val t = Store.track(q.int("id"))
        spectra.getOrPut(t.id) { analysis(t) }
    }
}
