// The site's stand-in (stubs/site): events «Ивенты» — authors enter own songs while submissions run,
// listeners vote within a per-user limit, then places are counted; teaser mixes are heard and voted.
package site

import org.json.JSONObject

private const val DAY = 86400.0

private class Ev(val id: Int, val title: String, val from: Double, val until: Double, val voteUntil: Double) {
    var body = ""; var organizer = ""; var ideaBy = ""
    var maxEntries = 1; var perUser = 3; var prizePlaces = 0
    /** track id → its author's user id (a song is in an event once; its entry id is the track id) */
    val entries = LinkedHashMap<Int, Int>()
    /** user id → the track ids they voted for */
    val votes = HashMap<Int, LinkedHashSet<Int>>()
    val mixes = ArrayList<Mix>()
    val stage: String get() = now().let { t ->
        when { t < from -> "soon"; t < until -> "submit"; t < voteUntil -> "vote"; else -> "done" } }
    fun count(tid: Int) = votes.values.count { tid in it }
}

/** A teaser: the [base] song with lines ([segs]) of other entries over it. */
private class Mix(val id: Int, val uid: Int, val base: Int, val segs: List<Int>, val duration: Double) {
    val votes = LinkedHashSet<Int>()
    val heard = HashSet<Int>()
}

private val evs = LinkedHashMap<Int, Ev>()

private fun ev(id: Int) = evs[id] ?: throw HttpError(404, "Ивент не найден")
private fun author(uid: Int) = Store.authors.values.firstOrNull { it.userId == uid }
private fun cover(t: Track) = t.coverUrl ?: "/media/${t.id}.png"

private fun seed() {
    if (evs.isNotEmpty()) return
    val t = now()
    fun add(e: Ev, vararg tracks: Int) = e.apply { tracks.forEach { entries[it] = Store.track(it).userId }; evs[id] = this }
    add(Ev(1, "Песня о лете", t - DAY, t + 2 * DAY, t + 5 * DAY).apply {
        body = "Песни о лете — одна от автора."; organizer = "Дравитикс"; prizePlaces = 3 }, 104, 110)
    add(Ev(2, "Осенний голос", t - 6 * DAY, t - DAY, t + 3 * DAY).apply {
        perUser = 2; ideaBy = "olga_wind" }, 104, 107, 110)
    add(Ev(5, "Тизеры ноября", t - 6 * DAY, t - DAY, t + 3 * DAY).apply {
        mixes += Mix(21, 3, 108, listOf(101, 111), 2.0); mixes += Mix(22, 4, 111, listOf(108), 2.0)
    }, 101, 108, 111)
    add(Ev(3, "Зимняя сказка", t - 20 * DAY, t - 15 * DAY, t - 10 * DAY).apply { prizePlaces = 1 }, 102, 105, 108)
        .votes.putAll(mapOf(1 to linkedSetOf(105, 108), 4 to linkedSetOf(105)))
    add(Ev(4, "Весенний рассвет", t + 3 * DAY, t + 6 * DAY, t + 9 * DAY))
}

private fun listJson(e: Ev) = obj("id" to e.id, "stage" to e.stage, "title" to e.title, "cover" to "",
    "entries" to e.entries.size, "submit_from" to e.from, "submit_until" to e.until, "vote_until" to e.voteUntil)

private fun detail(e: Ev, u: User?): JSONObject {
    val closed = e.stage == "done"
    val ranked = e.entries.keys.sortedByDescending { e.count(it) }
    val tracks = e.entries.map { (tid, uid) ->
        val t = Store.track(tid); val place = if (closed) ranked.indexOf(tid) + 1 else 0
        obj("id" to tid, "title" to t.title, "author" to (author(uid)?.name ?: ""), "handle" to t.handle,
            "cover" to cover(t), "src" to "/media/$tid.wav", "duration" to t.duration, "genre" to t.genre,
            "user_id" to uid, "gone" to !t.visible, "place" to place, "prize" to (closed && place in 1..e.prizePlaces),
            "votes" to if (closed) e.count(tid).toDouble() else null)
    }
    val me = u?.let {
        val mine = e.entries.filter { (_, uid) -> uid == u.id }.keys
        obj("votes" to jarr(e.votes[u.id].orEmpty()), "own" to jarr(mine), "author" to (author(u.id) != null),
            "entries" to jarr(mine.map { obj("id" to it, "track_id" to it, "title" to Store.track(it).title) }),
            "tracks" to jarr(Store.tracks.values.filter { it.userId == u.id && it.visible }.map { obj("id" to it.id, "title" to it.title) }))
    }
    return listJson(e).put("now", now()).put("me", me ?: JSONObject.NULL).put("votes_per_user", e.perUser)
        .put("tracks", jarr(tracks)).put("closed", closed).put("published", true).put("organizer", e.organizer)
        .put("body", e.body).put("voters_count", e.votes.count { it.value.isNotEmpty() })
        .put("votes_total", e.votes.values.sumOf { it.size }.toDouble()).put("max_entries", e.maxEntries)
        .put("prize_places", e.prizePlaces).put("idea_by", e.ideaBy)
}

private fun mixJson(e: Ev, m: Mix, u: User?): JSONObject {
    fun song(tid: Int) = Store.track(tid).let { obj("id" to it.id, "title" to it.title, "cover" to cover(it)) }
    val len = m.duration / (m.segs.size + 1)
    val a = author(m.uid)
    return obj("id" to m.id, "voted" to (u != null && u.id in m.votes), "mine" to (u?.id == m.uid),
        "duration" to m.duration, "audio" to "/media/${m.base}.wav", "base" to song(m.base),
        "segs" to jarr(m.segs.mapIndexed { i, tid -> song(tid).put("t0", len * (i + 1)).put("len", len) }),
        "avatar" to a?.avatar, "name" to (a?.name ?: ""), "handle" to (a?.handle ?: ""),
        "winner" to (e.stage == "done" && m == e.mixes.maxByOrNull { it.votes.size }),
        "votes" to if (e.stage == "done") m.votes.size else null)
}

fun eventRoutes(r: Router) {
    seed()
    r.get("/api/events") { obj("events" to jarr(evs.values.map(::listJson))) }
    r.get("/api/events/{id}") { q -> detail(ev(q.int("id")), q.user) }
    r.post("/api/events/{id}/entries") { q ->
        val u = q.needUser(); val e = ev(q.int("id"))
        if (e.stage != "submit") throw HttpError(409, "Приём песен закрыт")
        val t = Store.tracks[q.json.optInt("trackId")]?.takeIf { it.userId == u.id && it.visible }
            ?: throw HttpError(400, "Нужна своя песня в каталоге")
        if (t.id in e.entries) throw HttpError(409, "Эта песня уже в ивенте")
        if (e.entries.values.count { it == u.id } >= e.maxEntries) throw HttpError(409, "Больше песен от автора нельзя")
        e.entries[t.id] = u.id; obj("ok" to true)
    }
    r.delete("/api/events/{id}/entries/{tid}") { q ->
        val u = q.needUser(); val e = ev(q.int("id")); val tid = q.int("tid")
        if (e.entries[tid] != u.id) throw HttpError(404, "Такой заявки нет")
        if (e.stage != "submit") throw HttpError(409, "Забрать песню можно только во время приёма")
        e.entries.remove(tid); obj("ok" to true)
    }
    r.post("/api/events/{id}/vote") { q ->
        val u = q.needUser(); val e = ev(q.int("id")); val tid = q.json.optInt("trackId")
        if (e.stage != "vote") throw HttpError(409, "Голосование закрыто")
        val owner = e.entries[tid] ?: throw HttpError(404, "Песни нет в ивенте")
        if (owner == u.id) throw HttpError(403, "За свою песню голосовать нельзя")
        val mine = e.votes.getOrPut(u.id) { LinkedHashSet() }
        if (q.json.optBoolean("on")) {
            if (tid !in mine && mine.size >= e.perUser) throw HttpError(409, "Голоса закончились: их ${e.perUser}")
            mine += tid
        } else mine -= tid
        obj("ok" to true, "votes" to jarr(mine))
    }
    r.get("/api/events/{id}/mixes") { q ->
        val e = ev(q.int("id")); val u = q.user
        obj("items" to jarr(e.mixes.map { mixJson(e, it, u) }), "can_vote" to (e.stage == "vote"),
            "show_votes" to (e.stage == "done"),
            "teaser_ok" to (u != null && e.stage in setOf("submit", "vote") && u.id in e.entries.values))
    }
    r.post("/api/events/{id}/mix-vote") { q ->
        val u = q.needUser(); val e = ev(q.int("id"))
        if (e.stage != "vote") throw HttpError(409, "Голосование за тизеры закрыто")
        val mid = q.json.opt("mixId").takeIf { it is Number }?.let { (it as Number).toInt() }
        val m = mid?.let { id -> e.mixes.firstOrNull { it.id == id } ?: throw HttpError(404, "Тизер не найден") }
        if (m != null && m.uid == u.id) throw HttpError(403, "За свой тизер голосовать нельзя")
        if (m != null && u.id !in m.heard) throw HttpError(409, "Сначала послушайте тизер 30 секунд")
        e.mixes.forEach { it.votes -= u.id }      // one vote an event: it moves, or (null) is taken back
        m?.votes?.add(u.id); obj("ok" to true)
    }
    r.post("/api/mixes/{id}/heard") { q ->
        val u = q.needUser(); val id = q.int("id")
        val m = evs.values.flatMap { it.mixes }.firstOrNull { it.id == id } ?: throw HttpError(404, "Тизер не найден")
        m.heard += u.id; obj("ok" to true)
    }
}
