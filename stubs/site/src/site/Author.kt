// The site's stand-in (stubs/site): the Author area's endpoints — verified Suno profiles, own tracks
// and their edits, publishing, files, covers, albums, the coin, A/B tests, texts and author pages.
package site

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Suno side as the site sees it when it fetches a profile or a song: profiles (with the About
 * text where a verify code must stand) and songs. A test sets them through `/_standin/suno/…`.
 */
private object Suno {
    class Prof(val handle: String, var name: String, var about: String = "", var avatar: String? = null)
    class Song(val id: String, val handle: String, val title: String, val style: String, val lyrics: String,
               val duration: Double, val paid: Boolean, val sources: List<String>)
    val profiles = LinkedHashMap<String, Prof>()
    val songs = LinkedHashMap<String, Song>()

    fun song(url: String): Song {
        val id = Regex("""suno\.com/(?:song|s)/([\w-]+)""").find(url)?.groupValues?.get(1)
            ?: throw HttpError(400, "Это не ссылка на песню Suno")
        return songs[id] ?: throw HttpError(404, "Песня в Suno не найдена — проверьте, что она опубликована")
    }
}

/** An uploaded file. */
private class Upload(val bytes: ByteArray, val type: String)

/** An A/B test of one track: version B's file and vocals, the owner's own view, the result. */
private class Ab(val b: Upload, val since: Double) {
    var status = "running"; var winner = ""; var ownerView = "a"; var bVocals: Upload? = null
    var stats: JSONObject? = null
}

/** Coin state of a user: tails saved up toward the pity flip and when the last flip was. */
private class CoinState { var tails = 0; var last = 0.0 }

private object Cab {
    val rnd = SecureRandom()
    const val CODE_TTL = 1800.0
    const val PITY = 30
    const val DAY = 86400.0
    class Code(val handle: String, val uid: Int, var at: Double)
    val codes = HashMap<String, Code>()
    val files = HashMap<Int, Upload>()
    val vocals = HashMap<Int, Upload>()
    val covers = HashMap<String, Upload>()
    val ab = HashMap<Int, Ab>()
    val coins = HashMap<Int, CoinState>()
    /** album names in the owner's order; album covers by "uid/name" */
    val albumOrder = HashMap<Int, MutableList<String>>()
    val albumCovers = HashMap<String, String>()
    /** Suno song id → the track published from it; a track's style as Suno gave it */
    val published = HashMap<String, Int>()
    val sunoStyle = HashMap<Int, String>()
    var rev = 0
}

private fun handle(raw: String) = raw.trim().substringAfterLast("suno.com/").removePrefix("@").trim('/', ' ').lowercase()
private fun handlesOf(u: User) = Store.authors.values.filter { it.userId == u.id }
private fun handlesJson(u: User) = jarr(handlesOf(u).map { a ->
    obj("handle" to a.handle, "display_name" to a.extra.optString("suno_name", a.name), "avatar" to a.avatar, "shown" to a.shown)
})
private fun aboutOf(u: User): String = u.extra.optString("about", handlesOf(u).firstOrNull()?.about.orEmpty())

private fun mine(q: Req): Track {
    val u = q.needUser(); val t = Store.track(q.int("id"))
    if (t.userId != u.id) throw HttpError(403, "Это не ваша песня")
    return t
}
private fun mineTid(q: Req, tid: Int?): Track {
    val u = q.needUser(); val t = Store.track(tid ?: throw HttpError(400, "Нет песни"))
    if (t.userId != u.id) throw HttpError(403, "Это не ваша песня")
    return t
}

private fun hasFile(t: Track) = t.source == "file" || t.source == "cloud"
private fun timings(lyrics: String, duration: Double): List<Double>? {
    val lines = lyrics.lines().map { it.trim() }.filter { it.isNotEmpty() && !(it.startsWith("[") && it.endsWith("]")) }
    return if (lines.size >= 2) lines.indices.map { 5.0 + it * (duration - 10.0) / (lines.size - 1) } else null
}

/** An audio file by its first bytes: WAV, FLAC, MP3, Ogg or MP4/M4A. */
private fun audio(p: Part?): Upload {
    val b = p?.bytes ?: ByteArray(0)
    fun at(i: Int, s: String) = b.size >= i + s.length && String(b, i, s.length, Charsets.ISO_8859_1) == s
    val type = when {
        at(0, "RIFF") && at(8, "WAVE") -> "audio/wav"
        at(0, "fLaC") -> "audio/flac"
        at(0, "ID3") || (b.size > 1 && b[0] == 0xFF.toByte() && (b[1].toInt() and 0xE0) == 0xE0) -> "audio/mpeg"
        at(0, "OggS") -> "audio/ogg"
        at(4, "ftyp") -> "audio/mp4"
        else -> throw HttpError(400, "Нужен аудиофайл: MP3, WAV или FLAC")
    }
    return Upload(b, type)
}

/** A WAV's PCM as channels of samples in −1…1 with its rate; null for other files. */
private fun pcm(b: ByteArray): Pair<Array<FloatArray>, Int>? {
    if (b.size < 44 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
    val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    var i = 12; var fmt = 0; var ch = 0; var rate = 0; var bits = 0
    while (i + 8 <= b.size) {
        val id = String(b, i, 4); val len = bb.getInt(i + 4); val at = i + 8
        if (id == "fmt ") { fmt = bb.getShort(at).toInt(); ch = bb.getShort(at + 2).toInt(); rate = bb.getInt(at + 4); bits = bb.getShort(at + 14).toInt() }
        if (id == "data" && ch > 0) {
            val step = bits / 8; val n = minOf(len, b.size - at) / (step * ch)
            if (!(fmt == 1 && bits == 16) && !(fmt == 3 && bits == 32)) return null
            val out = Array(ch) { FloatArray(n) }
            for (k in 0 until n) for (c in 0 until ch) {
                val p = at + (k * ch + c) * step
                out[c][k] = if (fmt == 1) bb.getShort(p) / 32768f else bb.getFloat(p)
            }
            return out to rate
        }
        i = at + len + (len and 1)
    }
    return null
}

private fun corr(l: FloatArray, r: FloatArray, from: Int = 0, to: Int = l.size): Double {
    var lr = 0.0; var ll = 0.0; var rr = 0.0
    for (k in from until to) { lr += l[k] * r[k]; ll += l[k] * l[k]; rr += r[k] * r[k] }
    return if (ll == 0.0 || rr == 0.0) 1.0 else lr / sqrt(ll * rr)
}

/** The mastering check of a WAV: peak (dBFS), L/R correlation, loss in mono, bass correlation, worst second. */
private fun master(pcm: Pair<Array<FloatArray>, Int>): JSONObject {
    val (ch, rate) = pcm
    val peak = ch.maxOf { c -> c.maxOfOrNull { abs(it) } ?: 0f }.toDouble()
    val o = obj("tp" to if (peak > 0) Math.round(20 * log10(peak) * 10) / 10.0 else -96.0)
    if (ch.size < 2) return o
    val l = ch[0]; val r = ch[1]
    var side = 0.0; var mono = 0.0
    for (k in l.indices) { side += (l[k] * l[k] + r[k] * r[k]) / 2.0; val m = (l[k] + r[k]) / 2.0; mono += m * m }
    val loss = if (side == 0.0) 0.0 else if (mono == 0.0) 60.0 else 10 * log10(side / mono)
    // bass: both channels through a one-pole low-pass at 150 Hz
    val a = (2 * Math.PI * 150 / rate).let { it / (it + 1) }
    val lb = FloatArray(l.size); val rb = FloatArray(r.size)
    for (k in 1 until l.size) { lb[k] = (lb[k - 1] + a * (l[k] - lb[k - 1])).toFloat(); rb[k] = (rb[k - 1] + a * (r[k] - rb[k - 1])).toFloat() }
    var worst = 1.0; var worstAt = 0.0
    for (s in 0 until l.size / rate) { val c = corr(l, r, s * rate, (s + 1) * rate); if (c < worst) { worst = c; worstAt = s.toDouble() } }
    fun r2(x: Double) = Math.round(x * 100) / 100.0
    return o.put("corr", r2(corr(l, r))).put("loss", Math.round(loss * 10) / 10.0).put("bass", r2(corr(lb, rb)))
        .put("worst", r2(worst)).put("worst_at", worstAt)
}

// ── A/B: which listeners hear B, and the counts of each half ──

/** Half of the signed-in listeners hear B; the owner hears the version he picked. */
private fun hearsB(t: Track, u: User?): Boolean {
    val ab = Cab.ab[t.id]?.takeIf { it.status == "running" } ?: return false
    if (u == null) return false
    return if (u.id == t.userId) ab.ownerView == "b" else (u.id + t.id) % 2 == 1
}

private fun abStats(t: Track, ab: Ab): JSONObject {
    fun side(b: Boolean): JSONObject {
        fun inHalf(uid: Int) = uid != 0 && uid != t.userId && ((uid + t.id) % 2 == 1) == b
        val ev = Store.events.filter { it.trackId == t.id && it.at >= ab.since && inHalf(it.userId) }
        val plays = ev.count { it.kind == "play" }
        val heard = ev.count { it.kind == "heard" }; val complete = ev.count { it.kind == "complete" }
        val votes = t.votes.count { inHalf(it) }
        fun rate(n: Int) = if (plays == 0) null else n.toDouble() / plays
        return obj("plays" to plays, "heard" to heard, "heard_rate" to rate(heard), "complete" to complete,
            "complete_rate" to rate(complete), "votes" to votes, "vote_rate" to rate(votes))
    }
    val a = side(false); val b = side(true)
    val need = 30
    val na = a.getInt("plays"); val nb = b.getInt("plays")
    val ca = a.optDouble("complete_rate", 0.0); val cb = b.optDouble("complete_rate", 0.0)
    val leader = if (na == 0 || nb == 0 || ca == cb) "" else if (ca > cb) "a" else "b"
    val enough = na >= need && nb >= need
    // two-proportion z-test on the completion rates
    val p = (a.getInt("complete") + b.getInt("complete")).toDouble() / max(1, na + nb)
    val se = sqrt(p * (1 - p) * (1.0 / max(1, na) + 1.0 / max(1, nb)))
    val sure = enough && se > 0 && abs(ca - cb) / se >= 1.96
    return obj("a" to a, "b" to b, "verdict" to obj("need" to need, "enough" to enough, "sure" to sure, "leader" to leader))
}

private fun abJson(t: Track): JSONObject {
    val ab = Cab.ab[t.id]
    val floor = 0.25
    val o = obj("a_url" to Cab.files[t.id]?.let { "/media/file/${t.id}" }, "a_has_timings" to (t.lyricsTimings != null),
        "a_sync_q" to null, "sync_min" to floor, "ab" to null)
    if (ab != null) o.put("ab", obj("status" to ab.status, "winner" to ab.winner, "owner_view" to ab.ownerView,
        "has_b_vocals" to (ab.bVocals != null), "b_has_timings" to (timings(t.lyrics, t.duration) != null),
        "b_sync_q" to null, "b_url" to "/media/ab/${t.id}", "stats" to (ab.stats ?: abStats(t, ab))))
    return o
}

// ── albums ──

private fun albumNames(u: User): List<String> {
    val have = Store.tracks.values.filter { it.userId == u.id && it.album.isNotBlank() }.map { it.album }.distinct()
    val order = Cab.albumOrder.getOrPut(u.id) { ArrayList() }
    order.retainAll(have.toSet()); have.filter { it !in order }.forEach { order += it }
    return order
}

private fun albumTracks(uid: Int, name: String) = Store.tracks.values.filter { it.userId == uid && it.album == name }
    .sortedWith(compareBy({ it.albumPos ?: Int.MAX_VALUE }, { it.createdAt }))

/** The album's own cover, else the cover of its first song. */
private fun albumJson(uid: Int, name: String): JSONObject {
    val ts = albumTracks(uid, name)
    val own = Cab.albumCovers["$uid/$name"]
    return obj("name" to name, "count" to ts.size, "cover" to (own ?: ts.firstOrNull()?.let { it.coverUrl ?: "/media/${it.id}.png" }),
        "own_cover" to (own != null))
}

private fun setAlbum(t: Track, name: String) {
    val n = name.trim()
    if (n == t.album) return
    t.album = n
    t.albumPos = if (n.isEmpty()) null else (albumTracks(t.userId, n).filter { it.id != t.id }.mapNotNull { it.albumPos }.maxOrNull() ?: 0) + 1
}

private fun saveCover(bytes: ByteArray): String {
    if (bytes.isEmpty()) throw HttpError(400, "Нет файла")
    val name = "c${++Cab.rev}.jpg"; Cab.covers[name] = Upload(bytes, "image/jpeg")
    return "/covers/$name"
}

// ── coin ──

private fun coinJson(u: User): JSONObject {
    val c = Cab.coins.getOrPut(u.id) { CoinState() }
    val left = max(0.0, c.last + Cab.DAY - now())
    return obj("available" to (left <= 0), "seconds_left" to left.toInt(), "tails" to c.tails, "pity" to Cab.PITY,
        "to_pity" to Cab.PITY - c.tails)
}

/** A visitor's copy of an author page: the person behind [handle], shown profiles, tracks, albums. */
private fun authorPage(a: Author, viewer: User?): JSONObject {
    val u = Store.users[a.userId]
    val shown = Store.authors.values.filter { it.userId == a.userId && (it.shown || it.handle == a.handle) }
    val hs = shown.map { it.handle }.toSet()
    val ts = Store.tracks.values.filter { it.handle in hs && it.visible }.sortedByDescending { it.createdAt }
    val order = u?.let { albumNames(it) }.orEmpty()
    fun links(k: String) = jarr((u?.extra?.optJSONArray(k) ?: JSONArray()).let { arr ->
        (0 until arr.length()).map { arr.opt(it) }.map { x ->
            if (x is JSONObject) x else obj("url" to x.toString(), "label" to x.toString().substringAfter("://").substringBefore('/'), "kind" to "site")
        }
    })
    return obj(
        "uid" to a.userId, "handle" to a.handle,
        "name" to (u?.extra?.optString("author_name")?.ifEmpty { null } ?: a.name), "avatar" to a.avatar,
        "about" to (u?.let { aboutOf(it) } ?: a.about),
        "profiles" to jarr(shown.map { obj("handle" to it.handle, "name" to it.name, "avatar" to it.avatar) }),
        "socials" to links("socials"), "donate" to links("donate"),
        "can_order" to (u != null && !u.extra.optBoolean("orders_off")),
        "best" to ts.maxByOrNull { it.votes.size }?.let { obj("id" to it.id, "title" to it.title) },
        "tracks" to jarr(ts.map { Store.trackJson(it, viewer, full = false) }),
        "albums" to jarr(order.filter { n -> ts.any { it.album == n } }.map { albumJson(a.userId, it) }),
    )
}

/** The author's part of /api/me: the verified Suno handles and the "about me" text. */
fun authorMe(u: User, o: JSONObject) {
    o.put("handles", handlesJson(u)); o.put("about", aboutOf(u))
}

fun authorRoutes(r: Router) {
    Store.meBlocks += ::authorMe
    Store.authors.values.forEach { Suno.profiles[it.handle] = Suno.Prof(it.handle, it.name) }
    Store.tracks.values.forEach { t ->
        Suno.songs["s${t.id}"] = Suno.Song("s${t.id}", t.handle, t.title, t.style, t.lyrics, t.duration, false, emptyList())
        Cab.published["s${t.id}"] = t.id
    }

    // what an owner sees of a track beyond the catalog's fields; listeners in the B half get B's file
    Store.trackParts += { t, u, o ->
        Cab.files[t.id]?.let { o.put("source_url", "/media/file/${t.id}") }
        if (hearsB(t, u)) o.put("source_url", "/media/ab/${t.id}")
        if (u != null && u.id == t.userId) {
            val rel = t.extra.optDouble("release_at", 0.0)
            if (rel > now()) o.put("unlisted", true)
            o.put("cover_own", t.coverUrl?.startsWith("/covers/") == true)
            o.put("has_vocals", t.id in Cab.vocals).put("has_timings", t.lyricsTimings != null)
            o.put("ab_on", Cab.ab[t.id]?.status == "running")
            if (t.extra.has("master")) o.put("master", t.extra.get("master"))
        } else o.remove("master")
    }

    // ── the stand-in's own Suno side (tests write what Suno would show) ──
    r.put("/_standin/suno/profiles/{handle}") { q ->
        val h = handle(q.params.getValue("handle"))
        val p = Suno.profiles.getOrPut(h) { Suno.Prof(h, q.json.s("name").ifEmpty { h }) }
        if (q.json.has("about")) p.about = q.json.s("about")
        if (q.json.has("name")) p.name = q.json.s("name")
        obj("handle" to p.handle, "name" to p.name, "about" to p.about)
    }
    r.put("/_standin/suno/songs/{id}") { q ->
        val j = q.json; val h = handle(j.s("handle"))
        if (h !in Suno.profiles) throw HttpError(404, "Нет такого профиля Suno")
        val src = j.optJSONArray("sources") ?: JSONArray()
        Suno.songs[q.params.getValue("id")] = Suno.Song(q.params.getValue("id"), h, j.s("title"), j.s("style"), j.s("lyrics"),
            j.optDouble("duration", 60.0), j.optBoolean("paid"), (0 until src.length()).map { src.getString(it) })
        null
    }
    // ages a verify code by [seconds] (a code lives 30 minutes)
    r.post("/_standin/verify/{code}/age") { q ->
        val c = Cab.codes[q.params.getValue("code")] ?: throw HttpError(404, "Нет такого кода")
        c.at -= q.json.optDouble("seconds", 0.0); null
    }
    // sets a user's saved tails and the time of the last flip (seconds ago)
    r.put("/_standin/coin/{uid}") { q ->
        val c = Cab.coins.getOrPut(q.int("uid")) { CoinState() }
        c.tails = q.json.optInt("tails", c.tails)
        if (q.json.has("ago")) c.last = now() - q.json.getDouble("ago")
        null
    }

    // ── becoming an author ──
    r.post("/api/verify/challenge") { q ->
        val u = q.needUser(); val h = handle(q.json.s("handle"))
        if (h.isEmpty()) throw HttpError(400, "Укажите профиль Suno")
        if (h !in Suno.profiles) throw HttpError(404, "Профиль @$h в Suno не найден")
        Store.authors[h]?.let { if (it.userId != u.id) throw HttpError(409, "Этот профиль уже подтвердил другой аккаунт") }
        val code = "DRV-" + (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Cab.rnd.nextInt(32)] }.joinToString("")
        Cab.codes[code] = Cab.Code(h, u.id, now())
        obj("handle" to h, "code" to code)
    }
    r.post("/api/me/handles") { q ->
        val u = q.needUser(); val h = handle(q.json.s("handle")); val code = q.json.s("code").trim()
        val c = Cab.codes[code]?.takeIf { it.handle == h && it.uid == u.id }
        fun no(reason: String) = obj("verified" to false, "reason" to reason)
        when {
            c == null -> no("code_unknown")
            now() - c.at > Cab.CODE_TTL -> no("code_expired")
            else -> {
                val p = Suno.profiles[h] ?: return@post no("fetch_failed")
                if (!p.about.contains(code)) return@post no("not_in_about")
                Store.authors[h]?.let { if (it.userId != u.id) throw HttpError(409, "Этот профиль уже подтвердил другой аккаунт") }
                Cab.codes.remove(code)
                Store.authors.getOrPut(h) { Author(h, u.id, p.name).apply { avatar = p.avatar } }
                obj("verified" to true, "handles" to handlesJson(u))
            }
        }
    }
    r.put("/api/me/handles/{h}/shown") { q ->
        val u = q.needUser()
        val a = Store.authors[handle(q.params.getValue("h"))]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "Профиль не найден")
        a.shown = q.json.optBoolean("shown", true)
        obj("handles" to handlesJson(u))
    }

    // ── publishing, files ──
    r.post("/api/tracks") { q ->
        val u = q.needUser(); val j = q.json
        if (!j.optBoolean("rights")) throw HttpError(400, "Подтвердите права на песню")
        val s = Suno.song(j.s("sunoUrl"))
        val a = Store.authors[s.handle]?.takeIf { it.userId == u.id }
            ?: throw HttpError(403, "Песня опубликована в Suno не под вашим подтверждённым профилем")
        if (Cab.published[s.id]?.let { it in Store.tracks } == true) throw HttpError(409, "Эта песня уже на портале")
        // a song made from other authors' songs needs their consent: the 409 lists them
        val foreign = s.sources.mapNotNull { Suno.songs[it] }.filter { Store.authors[it.handle]?.userId != u.id }
        if (foreign.isNotEmpty() && !j.optBoolean("sourcesOk")) return@post Reply(obj(
            "detail" to "Песня сделана из чужих песен — нужно разрешение их авторов",
            "sources" to jarr(foreign.map { obj("title" to it.title, "handle" to it.handle) })).toString().toByteArray(),
            "application/json; charset=utf-8", 409)
        val genre = j.s("genre")
        if (genre.isNotEmpty() && genre !in Store.genres) throw HttpError(400, "Нет такого жанра")
        val t = Track(Store.nextId(), s.title.ifBlank { "Без названия" }, a.handle, u.id).apply {
            this.genre = genre; style = s.style; lyrics = s.lyrics; duration = s.duration
            lyricsTimings = timings(lyrics, duration)
            if (s.paid) extra.put("suno_own", "pro")
        }
        Store.tracks[t.id] = t; Cab.published[s.id] = t.id
        setAlbum(t, j.s("album"))
        Store.trackJson(t, u)
    }
    r.post("/api/tracks/file") { q ->
        val t = mineTid(q, q.parts["tid"]?.text?.trim()?.toIntOrNull()); val f = audio(q.parts["file"])
        val wave = pcm(f.bytes)
        val converted = f.type == "audio/wav" || f.type == "audio/flac"
        Cab.files[t.id] = f; t.source = "file"
        val warn = wave?.let { (ch, rate) ->
            val d = ch[0].size.toDouble() / rate
            if (t.duration > 0 && abs(d - t.duration) / t.duration > 0.1)
                "Файл длится ${d.toInt()} с, а песня — ${t.duration.toInt()} с: проверьте, что загрузили ту же песню" else null
        }
        wave?.let { t.duration = it.first[0].size.toDouble() / it.second; t.extra.put("master", master(it)) } ?: t.extra.remove("master")
        val held = q.parts["hold"]?.text == "1"
        if (held) t.unlisted = true
        obj("ok" to true, "converted" to converted, "held" to held, "warn" to warn)
    }
    r.delete("/api/tracks/{id}/file") { q ->
        val t = mine(q); Cab.files.remove(t.id); t.source = "suno"; t.extra.remove("master"); null
    }
    r.get("/media/file/{id}") { q -> Cab.files[q.int("id")]?.let { Reply(it.bytes, it.type) } ?: throw HttpError(404, "Не найдено") }
    r.post("/api/tracks/vocals") { q ->
        val t = mineTid(q, q.parts["tid"]?.text?.trim()?.toIntOrNull()); val f = audio(q.parts["file"])
        if (q.parts["ver"]?.text == "b") {
            (Cab.ab[t.id]?.takeIf { it.status == "running" } ?: throw HttpError(400, "A/B-тест не идёт")).bVocals = f
        } else {
            Cab.vocals[t.id] = f; t.lyricsTimings = timings(t.lyrics, t.duration)
        }
        null
    }
    r.delete("/api/tracks/{id}/vocals") { q ->
        val t = mine(q)
        if (q.q("ver") == "b") Cab.ab[t.id]?.bVocals = null else Cab.vocals.remove(t.id)
        null
    }

    // ── covers ──
    r.post("/api/tracks/{id}/cover") { q ->
        val t = mine(q); t.coverUrl = saveCover(q.parts["file"]?.bytes ?: ByteArray(0)); obj("cover_url" to t.coverUrl)
    }
    r.delete("/api/tracks/{id}/cover") { q -> mine(q).coverUrl = null; null }
    r.get("/covers/{name}") { q -> Cab.covers[q.params.getValue("name")]?.let { Reply(it.bytes, it.type) } ?: throw HttpError(404, "Не найдено") }

    // ── edits of an own track: PUT /api/tracks/{id}/{field} ──
    r.put("/api/tracks/{id}/title") { q ->
        val t = mine(q); t.title = q.json.s("title").trim().ifEmpty { throw HttpError(400, "Название не может быть пустым") }; null
    }
    r.put("/api/tracks/{id}/genre") { q ->
        val t = mine(q); val g = q.json.s("genre")
        if (g !in Store.genres) throw HttpError(400, "Нет такого жанра")
        if (g != t.genre) { t.genre = g; t.subgenre = "" }; null
    }
    r.put("/api/tracks/{id}/subgenre") { q ->
        val t = mine(q); val s = q.json.s("subgenre")
        if (s.isNotEmpty() && s !in Store.genres[t.genre].orEmpty()) throw HttpError(400, "У жанра «${t.genre}» нет поджанра «$s»")
        t.subgenre = s; null
    }
    r.put("/api/tracks/{id}/style") { q ->
        val t = mine(q); Cab.sunoStyle.putIfAbsent(t.id, t.style)
        t.style = q.json.s("style").trim(); t.extra.put("style_by_user", true); null
    }
    r.delete("/api/tracks/{id}/style") { q ->
        val t = mine(q); Cab.sunoStyle.remove(t.id)?.let { t.style = it }; t.extra.remove("style_by_user"); null
    }
    r.put("/api/tracks/{id}/lyrics") { q ->
        val t = mine(q); t.lyrics = q.json.s("lyrics"); t.lyricsTimings = timings(t.lyrics, t.duration); null
    }
    r.put("/api/tracks/{id}/album") { q -> setAlbum(mine(q), q.json.s("album")); null }
    r.put("/api/tracks/{id}/explicit") { q -> mine(q).explicit = q.json.optBoolean("explicit"); null }
    r.put("/api/tracks/{id}/offline") { q -> mine(q).offline = q.json.optBoolean("offline", true); null }
    r.put("/api/tracks/{id}/unlisted") { q ->
        val t = mine(q); t.unlisted = q.json.optBoolean("unlisted"); if (!t.unlisted) t.extra.remove("release_at"); null
    }
    // {at: null} releases now; {at: time} keeps the song "by link" until then
    r.put("/api/tracks/{id}/release") { q ->
        val t = mine(q)
        if (q.json.isNull("at")) { t.unlisted = false; t.extra.remove("release_at") }
        else {
            val at = q.json.getDouble("at")
            if (at <= now()) throw HttpError(400, "Это время уже прошло")
            t.unlisted = false; t.extra.put("release_at", at)
        }
        null
    }
    r.put("/api/tracks/{id}/descr") { q ->
        val t = mine(q); val d = q.json.s("descr").trim()
        if (d.length > 3000) throw HttpError(400, "Длиннее 3000 знаков")
        if (d.isEmpty()) t.extra.remove("descr") else t.extra.put("descr", d); null
    }
    r.delete("/api/tracks/{id}") { q ->
        val t = mine(q); Store.tracks.remove(t.id); Cab.files.remove(t.id); Cab.vocals.remove(t.id); Cab.ab.remove(t.id); null
    }
    r.put("/api/me/about") { q ->
        val u = q.needUser(); val a = q.json.s("about").trim()
        if (a.length > 3000) throw HttpError(400, "Длиннее 3000 знаков")
        u.extra.put("about", a); null
    }

    // ── albums ──
    r.get("/api/me/albums") { q -> val u = q.needUser(); obj("albums" to jarr(albumNames(u).map { albumJson(u.id, it) })) }
    r.put("/api/albums") { q ->
        val u = q.needUser(); val old = q.json.s("old"); val new = q.json.s("new").trim()
        if (new.isEmpty()) throw HttpError(400, "Назовите альбом")
        val ts = albumTracks(u.id, old).ifEmpty { throw HttpError(404, "Альбом не найден") }
        if (new != old && albumTracks(u.id, new).isNotEmpty()) throw HttpError(409, "Альбом «$new» уже есть")
        ts.forEach { it.album = new }
        Cab.albumOrder[u.id]?.let { o -> val i = o.indexOf(old); if (i >= 0) o[i] = new }
        Cab.albumCovers.remove("${u.id}/$old")?.let { Cab.albumCovers["${u.id}/$new"] = it }
        null
    }
    r.put("/api/albums/positions") { q ->
        val u = q.needUser(); val a = q.json.optJSONArray("names") ?: JSONArray()
        val names = (0 until a.length()).map { a.getString(it) }
        val have = albumNames(u)
        Cab.albumOrder[u.id] = (names.filter { it in have }.distinct() + have.filter { it !in names }).toMutableList(); null
    }
    r.put("/api/albums/order") { q ->
        val u = q.needUser(); val name = q.json.s("name"); val a = q.json.optJSONArray("trackIds") ?: JSONArray()
        val ts = albumTracks(u.id, name).associateBy { it.id }
        (0 until a.length()).map { a.getInt(it) }.filter { it in ts }.forEachIndexed { i, id -> ts.getValue(id).albumPos = i + 1 }
        null
    }
    r.post("/api/albums/cover") { q ->
        val u = q.needUser(); val name = q.parts["name"]?.text.orEmpty()
        if (albumTracks(u.id, name).isEmpty()) throw HttpError(404, "Альбом не найден")
        Cab.albumCovers["${u.id}/$name"] = saveCover(q.parts["file"]?.bytes ?: ByteArray(0)); null
    }
    r.delete("/api/albums/cover") { q -> val u = q.needUser(); Cab.albumCovers.remove("${u.id}/${q.q("name").orEmpty()}"); null }

    // ── the coin: once a day, heads put the song on air for a week; every 30th flip is heads ──
    r.get("/api/coin") { q -> coinJson(q.needUser()) }
    r.post("/api/coin/flip") { q ->
        val u = q.needUser(); val t = mineTid(q, q.json.optInt("trackId"))
        val c = Cab.coins.getOrPut(u.id) { CoinState() }
        if (now() < c.last + Cab.DAY) throw HttpError(429, "Монетку можно бросать раз в сутки")
        if (!hasFile(t)) throw HttpError(400, "Сначала загрузите файл песни")
        if (!t.visible) throw HttpError(400, "Песня не в каталоге")
        if (t.extra.optDouble("radio_until", 0.0) > now()) throw HttpError(400, "Песня уже в эфире")
        c.last = now()
        val heads = Cab.rnd.nextBoolean()
        val bonus = !heads && c.tails + 1 >= Cab.PITY
        val win = heads || bonus
        if (win) { c.tails = if (bonus) 0 else c.tails; t.extra.put("radio_until", now() + 7 * Cab.DAY) } else c.tails++
        coinJson(u).put("result", if (win) "win" else "tails").put("bonus", bonus)
            .put("radio_until", if (win) t.extra.getDouble("radio_until") else null)
    }

    // ── A/B ──
    r.get("/api/tracks/{id}/ab") { q -> abJson(mine(q)) }
    r.post("/api/tracks/ab") { q ->
        val t = mineTid(q, q.parts["tid"]?.text?.trim()?.toIntOrNull())
        if (Cab.files[t.id] == null) throw HttpError(400, "Сначала загрузите файл самой песни")
        if (Cab.ab[t.id]?.status == "running") throw HttpError(409, "Тест уже идёт")
        Cab.ab[t.id] = Ab(audio(q.parts["file"]), now()); null
    }
    r.get("/media/ab/{id}") { q -> Cab.ab[q.int("id")]?.b?.let { Reply(it.bytes, it.type) } ?: throw HttpError(404, "Не найдено") }
    r.put("/api/tracks/{id}/ab/view") { q ->
        val ab = Cab.ab[mine(q).id]?.takeIf { it.status == "running" } ?: throw HttpError(400, "A/B-тест не идёт")
        ab.ownerView = if (q.json.s("ver") == "b") "b" else "a"; null
    }
    r.post("/api/tracks/{id}/ab/finish") { q ->
        val t = mine(q); val keep = q.json.s("keep")
        val ab = Cab.ab[t.id]?.takeIf { it.status == "running" } ?: throw HttpError(400, "A/B-тест не идёт")
        if (keep != "a" && keep != "b") throw HttpError(400, "Выберите версию A или B")
        ab.stats = abStats(t, ab); ab.status = "done"; ab.winner = keep
        if (keep == "b") { Cab.files[t.id] = ab.b; ab.bVocals?.let { Cab.vocals[t.id] = it } ?: Cab.vocals.remove(t.id) }
        null
    }

    // ── another author's page ──
    r.get("/api/authors/{handle}") { q -> authorPage(Store.author(q.params.getValue("handle")), q.user) }

}

