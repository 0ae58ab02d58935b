// The site's stand-in (stubs/site): the Catalog area's endpoints.
package site

import kotlin.math.abs

/** Playlists and track reports, kept in memory. */
object Playlists {
    class Pl(val id: Int, val owner: Int, var name: String) { val tracks = ArrayList<Int>() }
    val all = LinkedHashMap<Int, Pl>()
    class Report(val trackId: Int, val userId: Int, val reason: String, val at: Double = now())
    val reports = ArrayList<Report>()

    fun of(u: User) = all.values.filter { it.owner == u.id }
    fun mine(u: User, id: Int) = all[id]?.takeIf { it.owner == u.id } ?: throw HttpError(404, "Плейлист не найден")

    /** A track in a playlist is "ok" while it can still be played: it exists and isn't hidden (its owner always can). */
    fun json(p: Pl, u: User) = obj("id" to p.id, "name" to p.name, "tracks" to jarr(p.tracks.map { tid ->
        val t = Store.tracks[tid]
        obj("id" to tid, "ok" to (t != null && (t.hidden == 0 || t.userId == u.id)))
    }))
}

private fun styleTags(s: String) = s.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

/** Same tempo, half or double, within 4 %. */
private fun bpmClose(a: Double?, b: Double?) = a != null && b != null && b > 0 &&
    listOf(1.0, 0.5, 2.0).any { abs(a * it / b - 1) <= 0.04 }

/** Why [o] sounds like [t]: the reasons the client lists after «совпали:». */
private fun reasons(t: Track, o: Track): List<String> = buildList {
    if (t.genre.isNotEmpty() && o.genre == t.genre) add("жанр")
    if (t.subgenre.isNotEmpty() && o.subgenre == t.subgenre) add("поджанр")
    (styleTags(t.style) intersect styleTags(o.style)).forEach { add("стиль «$it»") }
    if (bpmClose(o.bpm, t.bpm)) add("темп")
    if (t.mkey != null && o.mkey == t.mkey) add("тональность")
    if (o.handle == t.handle) add("автор")
}

fun catalogRoutes(r: Router) {
    r.get("/api/stats") { _ ->
        val vis = Store.tracks.values.filter { it.visible }
        val week = now() - 7 * 86400
        obj("authors" to vis.map { it.handle }.toSet().size, "tracks" to vis.size, "duration" to vis.sumOf { it.duration },
            "votes_week" to vis.sumOf { votesIn(it, week) })
    }
    r.get("/api/genres") { _ ->
        obj("genres" to jarr(Store.genres.keys), "sub" to obj(*Store.genres.map { (g, s) -> g to jarr(s) }.toTypedArray()))
    }
    r.get("/api/tracks/{id}/similar") { q ->
        val t = Store.track(q.int("id"))
        val weight = mapOf("жанр" to 2, "поджанр" to 3, "темп" to 1, "тональность" to 1, "автор" to 1)
        val items = Store.tracks.values.filter { it.visible && it.id != t.id }
            .map { o -> o to reasons(t, o) }.filter { it.second.isNotEmpty() }
            .sortedByDescending { (o, why) -> why.sumOf { weight[it] ?: 1 } * 1000 + o.votes.size }
            .take(q.qi("limit", 8))
        obj("items" to jarr(items.map { (o, why) -> Store.trackJson(o, q.user, full = false).put("why", jarr(why)) }))
    }

    r.get("/api/playlists") { q ->
        val u = q.needUser(); obj("playlists" to jarr(Playlists.of(u).map { Playlists.json(it, u) }))
    }
    r.post("/api/playlists") { q ->
        val u = q.needUser()
        val name = q.json.s("name").trim().ifEmpty { throw HttpError(400, "Назовите плейлист") }
        val p = Playlists.Pl(Store.nextId(), u.id, name.take(80)); Playlists.all[p.id] = p
        obj("id" to p.id)
    }
    r.put("/api/playlists/{id}") { q ->
        val p = Playlists.mine(q.needUser(), q.int("id"))
        p.name = q.json.s("name").trim().ifEmpty { throw HttpError(400, "Назовите плейлист") }.take(80); null
    }
    r.delete("/api/playlists/{id}") { q -> Playlists.all.remove(Playlists.mine(q.needUser(), q.int("id")).id); null }
    r.post("/api/playlists/{id}/tracks") { q ->
        val p = Playlists.mine(q.needUser(), q.int("id"))
        val t = Store.track(q.json.optInt("trackId"))
        if (t.id !in p.tracks) { p.tracks += t.id; Store.events += Event("pladd", t.id, p.owner) }; null
    }
    r.delete("/api/playlists/{id}/tracks/{tid}") { q ->
        val p = Playlists.mine(q.needUser(), q.int("id"))
        p.tracks.removeAll { it == q.int("tid") }; null
    }

    r.post("/api/tracks/{id}/report") { q ->
        val u = q.needUser(); val t = Store.track(q.int("id"))
        if (t.userId == u.id) throw HttpError(400, "Нельзя пожаловаться на свою песню")
        Playlists.reports += Playlists.Report(t.id, u.id, q.json.s("reason").trim()); null
    }
}
