// The site's stand-in (stubs/site): the Tops area's endpoints — the weekly chart, the AI critic's
// rating and battles.
package site

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

private const val DAY = 86400.0
private const val WEEK = 7 * DAY
private val MSK = ZoneId.of("Europe/Moscow")

// ── charts ──

/** The first Friday 20:00 (Moscow) after [t]: the moment a week's chart is frozen. */
private fun closeAfter(t: Double): Double {
    var d = Instant.ofEpochSecond(t.toLong()).atZone(MSK).with(LocalTime.of(20, 0))
        .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))
    if (d.toEpochSecond() <= t) d = d.plusWeeks(1)
    return d.toEpochSecond().toDouble()
}

private fun weekCode(close: Double) = Instant.ofEpochSecond(close.toLong()).atZone(MSK).toLocalDate().toString()

/** Votes [t] holds at [to] that were cast since [from] (Core records "vote"/"unvote" events). */
fun votesIn(t: Track, from: Double, to: Double = Double.MAX_VALUE): Int {
    val last = HashMap<Int, Event>()
    Store.events.forEach { if ((it.kind == "vote" || it.kind == "unvote") && it.trackId == t.id && it.at < to) last[it.userId] = it }
    return last.values.count { it.kind == "vote" && it.at >= from }
}

/** The chart of [from, to): by votes cast in the span, then by plays in it. */
private fun chart(from: Double, to: Double): List<Pair<Track, Int>> = Store.tracks.values
    .map { it to votesIn(it, from, to) }.filter { it.second > 0 }
    .sortedWith(compareByDescending<Pair<Track, Int>> { it.second }
        .thenByDescending { (t, _) -> Store.events.count { it.kind == "play" && it.trackId == t.id && it.at >= from && it.at < to } }
        .thenBy { it.first.id })

private fun coverOf(t: Track) = t.coverUrl ?: "/media/${t.id}.png"
private fun authorName(t: Track) = Store.authors[t.handle]?.name ?: t.handle

/**
 * The AI critic's score out of 100, from the record itself: the text, the form (its sections),
 * the arrangement's density (energy), individuality (style tags), a singable tempo, the length.
 */
fun aiScore(t: Track): Int {
    val lines = t.lyrics.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val sections = lines.count { it.startsWith("[") }
    val tags = t.style.split(',').count { it.isNotBlank() }
    val tempo = if ((t.bpm ?: 0.0) in 80.0..140.0) 8.0 else 0.0
    val s = 20 + minOf(lines.size - sections, 10) * 3.0 + minOf(sections, 4) * 4.0 + t.energy * 0.25 +
        minOf(tags, 4) * 4.0 + tempo + minOf(t.duration, 64.0) / 8
    return s.roundToInt().coerceIn(0, 100)
}

private fun weekJson(q: Req): JSONObject {
    val now = now()
    val epoch = Store.tracks.values.minOfOrNull { it.createdAt } ?: now
    val closes = generateSequence(closeAfter(epoch)) { it + WEEK }.takeWhile { it <= now }.toList()
    val liveCode = weekCode(closeAfter(now))
    val codes = closes.map { weekCode(it) }
    val w = q.q("w")?.takeIf { it.isNotEmpty() && it != liveCode }
    val i = if (w == null) closes.size else codes.indexOf(w).takeIf { it >= 0 } ?: throw HttpError(404, "Неделя не найдена")
    val live = i == closes.size
    val (from, to) = if (live) now - WEEK to now + 1 else closes[i] - WEEK to closes[i]
    val rows = chart(from, to)
    val prev = if (i > 0) chart(closes[i - 1] - WEEK, closes[i - 1]).map { it.first.id } else emptyList()
    val weeks = (listOf(liveCode to closes.size + 1) + codes.mapIndexed { k, c -> c to k + 1 }.reversed())
        .map { (c, n) -> obj("week" to c, "num" to n) }
    return obj("weeks" to jarr(weeks), "week" to if (live) liveCode else codes[i], "num" to i + 1, "live" to live,
        "from_at" to from, "made_at" to minOf(to, now),
        "rows" to jarr(rows.mapIndexed { k, (t, v) ->
            val p = prev.indexOf(t.id)
            obj("id" to t.id, "title" to t.title, "author" to authorName(t), "cover" to coverOf(t), "live" to t.visible,
                "pos" to k + 1, "move" to if (p < 0) "new" else p - k, "votes" to v)
        }))
}

private fun aiJson(q: Req): JSONObject {
    val all = Store.tracks.values.filter { it.visible }
    val score = all.associateWith { aiScore(it) }
    val g = q.q("g")?.takeIf { it.isNotEmpty() }
    val list = all.filter { g == null || it.genre == g }.sortedWith(compareByDescending<Track> { score[it] }.thenBy { it.id })
    val genres = all.groupBy { it.genre }.filterKeys { it.isNotEmpty() }.map { (name, ts) ->
        obj("name" to name, "avg" to Math.round(ts.map { score.getValue(it) }.average() * 10) / 10.0)
    }
    return obj("total" to all.size, "genres" to jarr(genres), "rows" to jarr(list.map { t ->
        val s = score.getValue(t)
        obj("id" to t.id, "title" to t.title, "author" to authorName(t), "cover" to coverOf(t), "live" to true,
            "genre" to t.genre, "score" to s, "place" to 1 + list.count { score.getValue(it) > s },
            "share" to list.count { score.getValue(it) == s }, "pct" to list.count { score.getValue(it) < s } * 100 / list.size)
    }))
}

// ── battles ──

/** Battles and their votes and comments, in memory. */
private object Battles {
    class Cmt(val id: Int, val uid: Int, val side: String, val body: String, val at: Double = now())
    /** [a]/[b] are track ids; [by] challenged, [bUid] answers (known once [b] is). */
    class B(val id: Int, val kind: String, val a: Int, var b: Int?, val note: String, val by: Int) {
        var bUid = b?.let { Store.tracks[it]?.userId } ?: 0
        var status = if (kind == "open") "open" else "pending"
        var createdAt = now()
        var startedAt: Double? = null; var endsAt: Double? = null
        var winner = ""; var quitSide = ""; var reopened = 0
        /** user id → "a" | "b" | "both": one vote each, which can be changed */
        val votes = LinkedHashMap<Int, String>()
        val comments = ArrayList<Cmt>()
        fun side(uid: Int) = when (uid) { by -> "a"; bUid -> "b"; else -> "" }
        fun score(s: String) = votes.values.count { it == s } + votes.values.count { it == "both" } * 0.5
    }
    val all = LinkedHashMap<Int, B>()

    fun get(id: Int) = all[id]?.also { tick(it) } ?: throw HttpError(404, "Батл не найден")

    /** Calls older than a week expire; a week after its start a battle is done. */
    fun tick(b: B) {
        val now = now()
        if ((b.status == "open" || b.status == "pending") && now - b.createdAt > WEEK) b.status = "expired"
        if (b.status == "active" && now >= (b.endsAt ?: now)) {
            b.status = "done"
            b.winner = when { b.score("a") > b.score("b") -> "a"; b.score("b") > b.score("a") -> "b"; else -> "" }
        }
    }
    fun list(f: (B) -> Boolean) = all.values.onEach { tick(it) }.filter(f).reversed()

    fun start(b: B) { b.status = "active"; b.startedAt = now(); b.endsAt = now() + WEEK }

    /** The site's history: the first two authors' first songs met and the battle ended three days ago. */
    fun seed() {
        val (x, y) = Store.authors.values.take(2).map { a -> Store.tracks.values.first { it.handle == a.handle } }
        val b = B(Store.nextId(), "direct", x.id, y.id, "Море против баса", x.userId)
        b.createdAt = now() - 11 * DAY; start(b); b.startedAt = now() - 10 * DAY; b.endsAt = now() - 3 * DAY
        val voters = Store.users.keys.filter { it != x.userId && it != y.userId }
        voters.zip(listOf("a", "both")).forEach { (u, s) -> b.votes[u] = s }
        b.comments += Cmt(Store.nextId(), voters[0], "a", "Слышно море — и припев остаётся в голове")
        all[b.id] = b; tick(b)
    }
}

private fun mine(u: User) = Store.tracks.values.filter { it.userId == u.id && it.visible }

/** What a sound engineer would flag in the record's loudness (LUFS). */
private fun warn(t: Track) = jarr(listOfNotNull(t.loudness?.let {
    when { it > -7 -> "слишком громко — возможен перегруз"; it < -20 -> "тихо — проиграет громкой соседке"; else -> null }
}))

/** How close [o] is to [t]: genre, tempo (half or double too), key, mood (energy). */
private fun fit(t: Track, o: Track): List<String> = buildList {
    if (t.genre.isNotEmpty() && o.genre == t.genre) add("жанр")
    val a = t.bpm; val b = o.bpm
    if (a != null && b != null && listOf(1.0, 0.5, 2.0).any { abs(a * it / b - 1) <= 0.08 }) add("темп")
    if (t.mkey != null && o.mkey == t.mkey) add("тональность")
    if (abs(t.energy - o.energy) <= 15) add("настроение")
}
private fun fitText(f: List<String>) = if (f.isEmpty()) "" else "совпали " + f.joinToString(", ")

private fun sideJson(tid: Int?): JSONObject? {
    val t = Store.tracks[tid ?: return null] ?: return null
    return obj("id" to t.id, "uid" to t.userId, "title" to t.title, "author" to authorName(t), "handle" to t.handle,
        "cover" to coverOf(t), "src" to "/media/${t.id}.wav", "duration" to t.duration, "genre" to t.genre,
        "explicit" to t.explicit, "ln" to t.loudness)
}

private fun battleJson(b: Battles.B, u: User?): JSONObject {
    val ta = Store.tracks[b.a]; val tb = b.b?.let { Store.tracks[it] }
    val o = obj("id" to b.id, "kind" to b.kind, "status" to b.status, "note" to b.note, "now" to now(),
        "created_at" to b.createdAt, "started_at" to b.startedAt, "ends_at" to b.endsAt, "winner" to b.winner,
        "quit_side" to b.quitSide, "reopened" to b.reopened,
        "cmp" to if (ta != null && tb != null) listOf(ta, tb).joinToString(" — ") { t ->
            listOfNotNull(t.genre.ifEmpty { null }, t.bpm?.let { "${it.roundToInt()} BPM" }, t.mkey).joinToString(" · ")
        } else "",
        "votes" to obj("a" to b.score("a"), "b" to b.score("b"), "both" to b.votes.values.count { it == "both" }),
        "a" to sideJson(b.a), "b" to sideJson(b.b))
    if (u != null) {
        val side = b.side(u.id)
        val canAccept = (b.status == "open" && u.id != b.by) || (b.status == "pending" && u.id == b.bUid)
        o.put("me", obj("participant" to side.isNotEmpty(), "vote" to (b.votes[u.id] ?: ""),
            "can_vote" to (b.status == "active" && side.isEmpty()), "can_accept" to canAccept,
            "can_decline" to (b.status == "pending" && u.id == b.bUid),
            "can_cancel" to ((b.status == "open" || b.status == "pending") && u.id == b.by),
            "can_withdraw" to (b.status == "active" && side.isNotEmpty())))
        // an open call lists the songs this user could answer with, the closest first
        if (canAccept && b.status == "open" && ta != null) o.getJSONObject("a").put("songs", jarr(
            mine(u).map { it to fit(ta, it) }.sortedByDescending { it.second.size }.map { (t, f) ->
                obj("id" to t.id, "title" to t.title, "fit" to fitText(f), "warn" to warn(t))
            }))
    }
    return o
}

private fun cmtJson(c: Battles.Cmt): JSONObject {
    val u = Store.users[c.uid]
    return obj("id" to c.id, "uid" to c.uid, "name" to (u?.name ?: ""), "avatar" to u?.avatar, "side" to c.side,
        "body" to c.body, "at" to c.at)
}

/** The user's battles, newest first: the ones they called or answer. */
fun battlesOf(u: User) = jarr(Battles.list { it.by == u.id || it.bUid == u.id }.map { battleJson(it, u) })

private fun mailBattle(to: User, id: Int) {
    if (to.extra.optBoolean("battle_mail", true) && to.email.isNotEmpty()) sendMail(to.email, "https://dravitix.ru/b/$id")
}

private fun newBattle(q: Req): JSONObject {
    val u = q.needUser(); val j = q.json
    val t = Store.tracks[j.optInt("track_id")]?.takeIf { it.userId == u.id && it.visible }
        ?: return obj("error" to "Выберите свою песню")
    val note = j.s("message").trim()
    if (note.length > 200) return obj("error" to "Пара слов — не длиннее 200 знаков")
    // calls sent today; a call opened again after the rival left is not a new one
    val today = Battles.all.values.count { b -> b.by == u.id && now() - b.createdAt < DAY && Battles.all.values.none { it.reopened == b.id } }
    if (today >= 3) return obj("error" to "Не больше 3 вызовов в сутки")
    val direct = j.has("opponent_track_id") && !j.isNull("opponent_track_id")
    val o = if (direct) Store.tracks[j.optInt("opponent_track_id")]?.takeIf { it.userId != u.id && it.visible }
        ?: return obj("error" to "Выберите песню соперника") else null
    if (o != null && Battles.all.values.any { it.by == u.id && it.bUid == o.userId && now() - it.createdAt < WEEK })
        return obj("error" to "С одним автором — не чаще раза в неделю")
    val b = Battles.B(Store.nextId(), if (direct) "direct" else "open", t.id, o?.id, note, u.id)
    Battles.all[b.id] = b
    if (o != null) {
        Store.users[o.userId]?.let { mailBattle(it, b.id) }
        return obj("battle_id" to b.id, "proposal_uuid" to UUID.randomUUID().toString())
    }
    // an open call is a letter to every other author
    Store.authors.values.map { it.userId }.toSet().filter { it != u.id }.forEach { id -> Store.users[id]?.let { mailBattle(it, b.id) } }
    return obj("battle_id" to b.id)
}

fun topsRoutes(r: Router) {
    Battles.seed()
    r.get("/api/charts/week") { q -> weekJson(q) }
    r.get("/api/charts/ai") { q -> aiJson(q) }

    r.get("/api/battles/showcase") { q ->
        obj("open" to jarr(Battles.list { it.status == "open" }.map { battleJson(it, q.user) }),
            "done" to jarr(Battles.list { it.status == "done" }.sortedByDescending { it.endsAt }.take(20).map { battleJson(it, q.user) }))
    }
    r.get("/api/battles/active") { q ->
        obj("battles" to jarr(Battles.list { it.status == "active" }.sortedBy { it.endsAt }.map { battleJson(it, q.user) }))
    }
    // /api/battles/me (Settings.kt, with the mail flag) lists the user's battles too
    battlesMeBlocks += { u, o -> o.put("battles", battlesOf(u)) }
    r.get("/api/battles/form") { q ->
        val u = q.needUser()
        val authors = Store.authors.values.filter { it.userId != u.id }.mapNotNull { a ->
            val n = Store.tracks.values.count { it.handle == a.handle && it.visible }
            if (n == 0) null else obj("uid" to a.userId, "name" to a.name, "handle" to a.handle, "tracks" to n)
        }
        obj("mine" to jarr(mine(u).map { obj("id" to it.id, "title" to it.title, "genre" to it.genre, "warn" to warn(it)) }),
            "authors" to jarr(authors), "limits" to obj("note" to 200, "per_day" to 3))
    }
    r.get("/api/battles/author/{uid}/tracks") { q ->
        val uid = q.int("uid")
        obj("tracks" to jarr(Store.tracks.values.filter { it.userId == uid && it.visible }.map { Store.trackJson(it, q.user, full = false) }))
    }
    r.get("/api/battles/rivals") { q ->
        val u = q.needUser()
        val t = Store.tracks[q.qi("track", 0)]?.takeIf { it.userId == u.id } ?: throw HttpError(404, "Песня не найдена")
        val rivals = Store.tracks.values.filter { it.visible && it.userId != u.id }.map { it to fit(t, it) }
            .filter { it.second.isNotEmpty() }.sortedByDescending { it.second.size }.take(5)
        obj("rivals" to jarr(rivals.map { (o, f) ->
            obj("id" to o.id, "uid" to o.userId, "title" to o.title, "author" to authorName(o), "genre" to o.genre,
                "bpm" to (o.bpm?.roundToInt() ?: 0), "fit" to fitText(f))
        }))
    }
    r.post("/api/battles/new") { q -> newBattle(q) }

    // only a number: /api/battles/me is Settings.kt's, registered after this file
    r.get("/api/battles/(?=\\d+$){id}") { q ->
        val b = Battles.get(q.int("id"))
        obj("battle" to battleJson(b, q.user), "comments" to jarr(b.comments.map { cmtJson(it) }))
    }
    // accept/decline/cancel also come as GET: the challenge letter links to them
    for (m in listOf("GET", "POST")) {
        r.on(m, "/api/battles/{id}/accept") { q ->
            val u = q.needUser(); val b = Battles.get(q.int("id"))
            when {
                b.status == "open" && u.id != b.by -> {
                    val t = Store.tracks[q.json.optInt("trackId")]?.takeIf { it.userId == u.id && it.visible }
                        ?: throw HttpError(400, "Выберите свою песню")
                    b.b = t.id; b.bUid = u.id
                }
                b.status == "pending" && u.id == b.bUid -> {}
                else -> throw HttpError(403, "Этот вызов принять нельзя")
            }
            Battles.start(b); battleJson(b, u)
        }
        r.on(m, "/api/battles/{id}/decline") { q ->
            val u = q.needUser(); val b = Battles.get(q.int("id"))
            if (b.status != "pending" || u.id != b.bUid) throw HttpError(403, "Отказаться может только вызванный автор")
            b.status = "declined"; battleJson(b, u)
        }
        r.on(m, "/api/battles/{id}/cancel") { q ->
            val u = q.needUser(); val b = Battles.get(q.int("id"))
            if (b.status !in setOf("open", "pending") || u.id != b.by) throw HttpError(403, "Отозвать вызов может только его автор")
            b.status = "withdrawn"; b.quitSide = "a"; battleJson(b, u)
        }
    }
    r.post("/api/battles/{id}/withdraw") { q ->
        val u = q.needUser(); val b = Battles.get(q.int("id"))
        val side = b.side(u.id)
        if (b.status != "active" || side.isEmpty()) throw HttpError(403, "Выйти может только участник идущего батла")
        b.status = "withdrawn"; b.quitSide = side
        // the challenger's call stays: it opens again for anyone
        if (side == "b") Battles.B(Store.nextId(), "open", b.a, null, b.note, b.by).also { Battles.all[it.id] = it; b.reopened = it.id }
        battleJson(b, u)
    }
    r.post("/api/battles/{id}/vote") { q ->
        val u = q.needUser(); val b = Battles.get(q.int("id"))
        val side = q.json.s("side")
        if (b.status != "active") throw HttpError(400, "Голосование закрыто")
        if (b.side(u.id).isNotEmpty()) throw HttpError(403, "За свой батл голосовать нельзя")
        if (side !in setOf("a", "b", "both")) throw HttpError(400, "Выберите песню")
        b.votes[u.id] = side; battleJson(b, u)
    }
    r.post("/api/battles/{id}/comments") { q ->
        val u = q.needUser(); val b = Battles.get(q.int("id"))
        val body = q.json.s("body").trim()
        if (body.isEmpty()) throw HttpError(400, "Пустой комментарий")
        val side = b.side(u.id).ifEmpty { b.votes[u.id] ?: throw HttpError(403, "Сначала проголосуйте") }
        val c = Battles.Cmt(Store.nextId(), u.id, side, body.take(1000)); b.comments += c
        cmtJson(c)
    }
}
