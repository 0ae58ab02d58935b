// The site's stand-in (stubs/site): the Song area's endpoints — comments and their reports,
// the «ТриВ» rating, the QR code of a link, donate clicks.
package site

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import org.json.JSONObject

/** Comments, reactions, reports, ratings and donate clicks, kept in memory. */
private object Song {
    class Cmt(val id: Int, val trackId: Int, val userId: Int, var body: String, val at: Double = now()) {
        var editedAt: Double? = null
        /** user id → 1 or -1 */
        val reacts = HashMap<Int, Int>()
    }
    val comments = LinkedHashMap<Int, Cmt>()
    class Report(val commentId: Int, val userId: Int, val reason: String, val at: Double = now())
    val reports = ArrayList<Report>()
    /** track id → user id → hook, sound, face */
    val ratings = HashMap<Int, LinkedHashMap<Int, IntArray>>()
    val CRIT = listOf("hook", "sound", "face")
    /** ratings needed before the average is shown; below LOW only after a complete listen */
    const val MIN = 3
    const val LOW = 3.0
    /** author's user id → donate clicks */
    val clicks = HashMap<Int, Int>()

    fun cmt(id: Int) = comments[id] ?: throw HttpError(404, "Комментарий не найден")

    fun json(c: Cmt, u: User?): JSONObject {
        val a = Store.users[c.userId]
        return obj("id" to c.id, "body" to c.body, "created_at" to c.at, "edited_at" to c.editedAt,
            "author" to (a?.name ?: "Слушатель"), "avatar" to a?.avatar,
            "can_edit" to (u?.id == c.userId), "can_delete" to (u != null && (u.id == c.userId || u.admin)),
            "can_report" to (u != null && u.id != c.userId),
            "likes" to c.reacts.values.count { it == 1 }, "dislikes" to c.reacts.values.count { it == -1 },
            "my" to (u?.let { c.reacts[it.id] } ?: 0))
    }

    fun body(q: Req) = q.json.s("body").trim().ifEmpty { throw HttpError(400, "Напишите комментарий") }

    /** What the rating sheet and the song page read: may [u] rate, their own marks, the averages. */
    fun rating(t: Track, u: User?): JSONObject {
        val all = ratings[t.id].orEmpty()
        val n = all.size
        val can = when {
            u == null -> "login"
            u.id == t.userId -> "own"
            !Store.heard(u.id, t.id) -> "listen"
            else -> "ok"
        }
        val crit = CRIT.indices.associate { i -> CRIT[i] to if (n == 0) 0.0 else all.values.sumOf { it[i] } / n.toDouble() }
        return obj("can" to can, "mine" to all[u?.id]?.let { m -> obj(*CRIT.indices.map { CRIT[it] to m[it] }.toTypedArray()) },
            "low" to LOW, "full" to (u != null && Store.events.any { it.kind == "complete" && it.trackId == t.id && it.userId == u.id }),
            "cover" to (t.coverUrl ?: "/media/${t.id}.png"), "n" to n, "min" to MIN, "show" to (n >= MIN),
            "avg" to if (n >= MIN) crit.values.average() else null,
            "crit" to if (n >= MIN) obj(*crit.map { it.key to it.value }.toTypedArray()) else null)
    }
}

/** An SVG the app's parseQr reads: the viewBox in modules (with a 4-module margin) and one path of
 * horizontal runs, each "M x y.5 h len" along the middle of its row. */
private fun qrSvg(text: String): String {
    val m = Encoder.encode(text, ErrorCorrectionLevel.M).matrix
    val q = 4; val n = m.width + 2 * q
    val d = StringBuilder()
    for (y in 0 until m.height) {
        var x = 0
        while (x < m.width) {
            if (m.get(x, y).toInt() != 1) { x++; continue }
            val s = x
            while (x < m.width && m.get(x, y).toInt() == 1) x++
            d.append("M${s + q} ${y + q}.5h${x - s}")
        }
    }
    return """<?xml version="1.0" encoding="UTF-8"?><svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $n $n">""" +
        """<path stroke="#000" d="$d"/></svg>"""
}

fun songRoutes(r: Router) {
    r.get("/api/tracks/{id}/comments") { q ->
        val t = Store.track(q.int("id")); val u = q.user
        obj("comments" to jarr(Song.comments.values.filter { it.trackId == t.id }.reversed().map { Song.json(it, u) }))
    }
    r.post("/api/tracks/{id}/comments") { q ->
        val u = q.needUser(); val t = Store.track(q.int("id"))
        val c = Song.Cmt(Store.nextId(), t.id, u.id, Song.body(q)); Song.comments[c.id] = c
        Song.json(c, u)
    }
    r.put("/api/comments/{cid}") { q ->
        val u = q.needUser(); val c = Song.cmt(q.int("cid"))
        if (c.userId != u.id) throw HttpError(403, "Править можно только свой комментарий")
        c.body = Song.body(q); c.editedAt = now()
        Song.json(c, u)
    }
    r.delete("/api/comments/{cid}") { q ->
        val u = q.needUser(); val c = Song.cmt(q.int("cid"))
        if (c.userId != u.id && !u.admin) throw HttpError(403, "Удалить можно только свой комментарий")
        Song.comments.remove(c.id); null
    }
    r.post("/api/comments/{cid}/react") { q ->
        val u = q.needUser(); val c = Song.cmt(q.int("cid"))
        when (val v = q.json.optInt("val")) { 0 -> c.reacts.remove(u.id); 1, -1 -> c.reacts[u.id] = v
            else -> throw HttpError(400, "Неверная реакция") }
        Song.json(c, u)
    }
    r.post("/api/reports") { q ->
        val u = q.needUser(); val c = Song.cmt(q.json.optInt("commentId"))
        if (c.userId == u.id) throw HttpError(400, "Нельзя пожаловаться на свой комментарий")
        Song.reports += Song.Report(c.id, u.id, q.json.s("reason").trim()); null
    }

    r.get("/api/tracks/{id}/rating") { q -> Song.rating(Store.track(q.int("id")), q.user) }
    r.post("/api/tracks/{id}/rating") { q ->
        val u = q.needUser(); val t = Store.track(q.int("id"))
        when (Song.rating(t, u).s("can")) {
            "own" -> throw HttpError(400, "Свою песню оценивать нельзя")
            "listen" -> throw HttpError(400, "Сначала послушайте песню")
        }
        val v = IntArray(3) { i -> q.json.optInt(Song.CRIT[i]).takeIf { it in 1..10 } ?: throw HttpError(400, "Оценки — от 1 до 10") }
        val full = Store.events.any { it.kind == "complete" && it.trackId == t.id && it.userId == u.id }
        if (v.average() < Song.LOW && !full) throw HttpError(400, "Оценку ниже 3 мы принимаем, если дослушать песню до конца.")
        Song.ratings.getOrPut(t.id) { LinkedHashMap() }[u.id] = v
        Song.rating(t, u)
    }

    // the QR code of a link to a page of the site: ?u=/t/101
    r.get("/qr.svg") { q ->
        val path = q.q("u").orEmpty()
        if (!path.startsWith("/")) throw HttpError(400, "Нужен путь страницы")
        Reply(qrSvg("https://app.example$path").toByteArray(), "image/svg+xml")
    }

    // a visitor opened an author's donate link: counted for the author, who sees it in /api/auth/me
    r.post("/api/donate/click") { q ->
        val uid = q.json.optInt("uid")
        if (Store.users[uid] == null) throw HttpError(404, "Автор не найден")
        Song.clicks[uid] = (Song.clicks[uid] ?: 0) + 1; null
    }
    Store.meExtras += { u, o -> o.put("donate_clicks", Song.clicks[u.id] ?: 0) }
}
