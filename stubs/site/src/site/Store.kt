// The site's stand-in (stubs/site): its state, in memory, seeded from stubs/site/data.json.
package site

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

class User(val id: Int, var name: String, var email: String) {
    var avatar: String? = null
    var admin = false
    /** sign-in methods: "email:a@b" / "yandex:<id>" */
    val logins = LinkedHashSet<String>()
    /** PUT /api/me/prefs */
    val prefs = JSONObject()
    /** anything an area keeps about the user */
    val extra = JSONObject()
}

class Author(val handle: String, var userId: Int, var name: String) {
    var about = ""
    var avatar: String? = null
    var shown = true
    val extra = JSONObject()
}

class Track(val id: Int, var title: String, var handle: String, var userId: Int) {
    var genre = ""; var subgenre = ""; var style = ""; var album = ""; var albumPos: Int? = null
    var duration = 60.0; var hookS: Double? = null; var bpm: Double? = null; var mkey: String? = null
    var energy = 50.0; var loudness: Double? = null
    var lyrics = ""; var lyricsTimings: List<Double>? = null
    var explicit = false; var unlisted = false; var hidden = 0; var offline = true; var isMix = false
    var source = "suno"; var coverUrl: String? = null; var createdAt = now()
    /** user ids */
    val votes = LinkedHashSet<Int>()
    val extra = JSONObject()
    val visible: Boolean get() = !unlisted && hidden == 0 && extra.optDouble("release_at", 0.0).let { it.isNaN() || it <= now() }
}

/** A play, heard or completion, with who and when (charts, stats). */
class Event(val kind: String, val trackId: Int, val userId: Int, val at: Double = now(), val src: String = "")

object Store {
    val users = LinkedHashMap<Int, User>()
    val sessions = HashMap<String, Int>()
    val authors = LinkedHashMap<String, Author>()
    val tracks = LinkedHashMap<Int, Track>()
    val events = ArrayList<Event>()
    /** genre → its subgenres */
    val genres = LinkedHashMap<String, List<String>>()
    private var seq = 1000
    fun nextId() = ++seq

    /** what /api/auth/me adds per area (the bell's counters and such) */
    val meExtras = ArrayList<(User, JSONObject) -> Unit>()
    /** what an area adds to a track as the site sends it to a user (after `extra`) */
    val trackParts = ArrayList<(Track, User?, JSONObject) -> Unit>()
    /** what GET /api/me carries per area (the listener's block, author handles, settings …) */
    val meBlocks = ArrayList<(User, JSONObject) -> Unit>()

    fun load(f: File) {
        val d = JSONObject(f.readText())
        d.optJSONObject("genres")?.let { g -> g.keys().forEach { k -> val a = g.getJSONArray(k); genres[k] = (0 until a.length()).map { a.getString(it) } } }
        val ua = d.getJSONArray("users")
        for (i in 0 until ua.length()) {
            val o = ua.getJSONObject(i)
            val u = User(o.getInt("id"), o.s("name"), o.s("email")).apply { admin = o.optBoolean("admin"); logins += "email:$email" }
            users[u.id] = u
            val ha = o.optJSONArray("handles")
            for (j in 0 until (ha?.length() ?: 0)) {
                val h = ha!!.getJSONObject(j)
                authors[h.s("handle")] = Author(h.s("handle"), u.id, h.s("name").ifEmpty { u.name }).apply { about = h.s("about") }
            }
        }
        val ta = d.getJSONArray("tracks")
        for (i in 0 until ta.length()) {
            val o = ta.getJSONObject(i)
            val a = authors.getValue(o.s("handle"))
            val t = Track(o.getInt("id"), o.s("title"), a.handle, a.userId).apply {
                genre = o.s("genre"); subgenre = o.s("subgenre"); style = o.s("style"); album = o.s("album")
                if (o.has("album_pos")) albumPos = o.getInt("album_pos")
                duration = o.optDouble("duration", 60.0); hookS = o.optDouble("hook_s").takeIf { !it.isNaN() }
                bpm = o.optDouble("bpm").takeIf { !it.isNaN() }; mkey = o.s("mkey").ifEmpty { null }
                energy = o.optDouble("energy", 50.0); explicit = o.optBoolean("explicit")
                offline = o.optBoolean("offline", true)
                lyrics = o.s("lyrics")
                // timed lines spread over the song, from 5 s to 5 s before its end
                val lines = lyrics.lines().map { it.trim() }.filter { it.isNotEmpty() && !(it.startsWith("[") && it.endsWith("]")) }
                if (lines.size >= 2) lyricsTimings = lines.indices.map { 5.0 + it * (duration - 10.0) / (lines.size - 1) }
                createdAt = now() - o.optDouble("age_days", 1.0) * 86400
            }
            tracks[t.id] = t
        }
        seq = maxOf(seq, (users.keys + tracks.keys).maxOrNull() ?: 0)
    }

    fun userByLogin(key: String): User? = users.values.firstOrNull { key in it.logins }

    fun newUser(name: String, login: String): User {
        val u = User(nextId(), name, login.substringAfter("email:", ""))
        u.logins += login; users[u.id] = u; return u
    }

    fun track(id: Int): Track = tracks[id] ?: throw HttpError(404, "Песня не найдена")
    fun author(handle: String): Author = authors[handle.removePrefix("@")] ?: throw HttpError(404, "Автор не найден")

    fun heard(uid: Int?, tid: Int) = uid != null && events.any { it.userId == uid && it.trackId == tid && it.kind == "heard" }
    fun count(kind: String, tid: Int, since: Double = 0.0) = events.count { it.kind == kind && it.trackId == tid && it.at >= since }

    /** A track as the site sends it to [u]; [full] adds lyrics. */
    fun trackJson(t: Track, u: User?, full: Boolean = true): JSONObject {
        val a = authors[t.handle]
        val o = obj(
            "id" to t.id, "title" to t.title, "author_name" to (a?.name ?: t.handle), "handle" to t.handle,
            "cover_url" to (t.coverUrl ?: "/media/${t.id}.png"), "source_url" to "/media/${t.id}.wav",
            "duration" to t.duration, "hook_s" to t.hookS, "genre" to t.genre, "subgenre" to t.subgenre,
            "votes" to t.votes.size, "voted" to (u != null && u.id in t.votes), "style" to t.style,
            "album" to t.album, "album_pos" to t.albumPos, "plays" to count("play", t.id),
            "completions" to count("complete", t.id), "user_id" to t.userId, "author_avatar" to a?.avatar,
            "explicit" to t.explicit, "is_mix" to t.isMix, "created_at" to t.createdAt, "source" to t.source,
            "unlisted" to t.unlisted, "hidden" to t.hidden, "loudness" to t.loudness, "bpm" to t.bpm,
            "mkey" to t.mkey, "heard" to heard(u?.id, t.id), "offline" to t.offline, "mine" to (u?.id == t.userId),
        )
        if (full) {
            o.put("lyrics", t.lyrics)
            t.lyricsTimings?.let { o.put("lyricsTimings", jarr(it)) }
        }
        t.extra.keys().forEach { o.put(it, t.extra.get(it)) }
        trackParts.forEach { it(t, u, o) }
        return o
    }

    // ── generated media ──

    /** A short tone in uncompressed WAV (8 kHz, 16-bit mono), pitched by the track's id. */
    fun wav(t: Track): ByteArray {
        val rate = 8000; val n = (t.duration * rate).toInt()
        val f = 220.0 * Math.pow(2.0, (t.id % 12) / 12.0)
        val out = ByteArrayOutputStream(44 + n * 2)
        fun le(v: Int, bytes: Int) { for (i in 0 until bytes) out.write((v shr (8 * i)) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + n * 2, 4); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(n * 2, 4)
        for (i in 0 until n) {
            // a beat every half second makes the loudness move (spectrum, clips)
            val env = 0.35 + 0.65 * ((i % (rate / 2)).toDouble() / (rate / 2)).let { 1 - it }
            le((sin(2 * PI * f * i / rate) * 9000 * env).toInt(), 2)
        }
        return out.toByteArray()
    }

    /** A plain square PNG in one colour, the hue taken from [seed]. */
    fun png(seed: Int, size: Int = 64): ByteArray {
        val c = java.awt.Color.HSBtoRGB((seed * 37 % 360) / 360f, 0.6f, 0.85f)
        val row = ByteArray(1 + size * 3).also { r -> for (x in 0 until size) { r[1 + x * 3] = (c shr 16).toByte(); r[2 + x * 3] = (c shr 8).toByte(); r[3 + x * 3] = c.toByte() } }
        val raw = ByteArrayOutputStream().apply { repeat(size) { write(row) } }.toByteArray()
        val z = Deflater().run { setInput(raw); finish(); val b = ByteArray(raw.size + 64); val n = deflate(b); b.copyOf(n) }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val len = data.size
            out.write(byteArrayOf((len shr 24).toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte()))
            val td = type.toByteArray() + data
            out.write(td)
            val crc = CRC32().apply { update(td) }.value.toInt()
            out.write(byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte()))
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArray(13).also { h -> for (i in 0..3) { h[i] = (size shr (24 - 8 * i)).toByte(); h[4 + i] = (size shr (24 - 8 * i)).toByte() }; h[8] = 8; h[9] = 2 }
        chunk("IHDR", ihdr); chunk("IDAT", z); chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
