// The site's stand-in (stubs/site): riddles «Угадай» — an author asks about an own song, listeners
// who heard it answer, the author marks answers; the first «угадал» reveals the answer.
package site

import org.json.JSONObject

private const val Q_MAX = 600
private const val A_MAX = 300
private const val POST_MAX = 300
private val DAYS = listOf(1, 2, 3, 5, 7)

private class Riddle(val id: Int, val uid: Int, val trackId: Int, val question: String, val answer: String, var endsAt: Double) {
    val posts = ArrayList<Post>()
    val open: Boolean get() = now() < endsAt
    /** the first answer marked «угадал» (by post id) */
    val winner: Post? get() = posts.filter { it.v == 1 }.minByOrNull { it.id }
    val revealed: Boolean get() = !open || winner != null
}

private class Post(val id: Int, val uid: Int, val thread: Int?, val body: String, val at: Double = now()) {
    var v: Int? = null
    var vAt = 0.0
}

private val riddles = LinkedHashMap<Int, Riddle>()

private fun riddle(id: Int) = riddles[id] ?: throw HttpError(404, "Загадка не найдена")
private fun name(uid: Int) = Store.authors.values.firstOrNull { it.userId == uid }?.name ?: Store.users[uid]?.name ?: ""
private fun isAuthor(u: User) = Store.authors.values.any { it.userId == u.id }
private fun active(u: User) = riddles.values.firstOrNull { it.uid == u.id && it.open }
private fun own(u: User, r: Riddle) { if (r.uid != u.id && !u.admin) throw HttpError(403, "Это не ваша загадка") }

private fun song(r: Riddle) = Store.tracks[r.trackId]?.takeIf { it.visible }?.let { t ->
    obj("id" to t.id, "title" to t.title, "cover" to (t.coverUrl ?: "/media/${t.id}.png"), "handle" to t.handle, "gone" to false)
} ?: obj("id" to r.trackId, "title" to "", "gone" to true)

private fun postJson(p: Post) = obj("id" to p.id, "pid" to p.thread, "uid" to p.uid, "name" to name(p.uid),
    "body" to p.body, "at" to p.at, "v" to p.v)

private fun riddleJson(r: Riddle, u: User?, full: Boolean): JSONObject {
    val mine = u != null && u.id == r.uid
    val o = obj("id" to r.id, "uid" to r.uid, "author" to obj("uid" to r.uid, "name" to name(r.uid)),
        "question" to r.question, "ends_at" to r.endsAt, "now" to now(), "open" to r.open,
        "revealed" to r.revealed, "answer" to if (r.revealed || mine) r.answer else "",
        "song" to song(r), "answers" to r.posts.count { it.thread == null },
        "winner" to r.winner?.let { obj("pid" to it.id, "uid" to it.uid, "name" to name(it.uid)) })
    if (full) {
        o.put("posts", jarr(r.posts.map(::postJson)))
        o.put("heard", Store.heard(u?.id, r.trackId))
    }
    return o
}

/** The bell's «riddle» items for [u]: answers and thread replies to their riddle; marks, the author's replies and a win on their answers. */
private fun bell(x: Riddle, u: User): List<JSONObject> {
    val title = Store.tracks[x.trackId]?.title ?: ""
    fun item(sub: String, p: Post?, at: Double) = obj("kind" to "riddle", "sub" to sub, "rid" to x.id, "tid" to x.trackId,
        "title" to title, "name" to p?.let { name(it.uid) }, "at" to at)
    if (u.id == x.uid) return x.posts.filter { it.uid != u.id }.map { item(if (it.thread == null) "ans" else "rep", it, it.at) }
    val roots = x.posts.filter { it.thread == null && it.uid == u.id }.map { it.id }.toSet()
    return x.posts.filter { it.uid == u.id && it.v != null }.map { item(if (it.v == 1) "yes" else "no", null, it.vAt) } +
        x.posts.filter { it.uid == x.uid && it.thread in roots }.map { item("auth", it, it.at) } +
        listOfNotNull(x.winner?.takeIf { !x.open && it.uid == u.id }?.let { item("win", it, x.endsAt) })
}

fun riddleRoutes(r: Router) {
    Fans.sources += { u -> riddles.values.flatMap { bell(it, u) } }
    r.get("/api/riddles") { q ->
        obj("items" to jarr(riddles.values.sortedByDescending { it.endsAt }.map { riddleJson(it, q.user, false) }))
    }
    // the new-riddle form: who may ask, a running riddle, the own songs to ask about, the limits
    r.get("/api/riddles/form") { q ->
        val u = q.user ?: return@get obj("auth" to false)
        val tracks = Store.tracks.values.filter { it.userId == u.id && it.visible }
        obj("auth" to true, "author" to isAuthor(u), "active" to active(u)?.id,
            "tracks" to jarr(tracks.map { obj("id" to it.id, "title" to it.title) }),
            "q_max" to Q_MAX, "a_max" to A_MAX, "days" to jarr(DAYS))
    }
    r.post("/api/riddles") { q ->
        val u = q.needUser(); val b = q.json
        if (!isAuthor(u)) throw HttpError(403, "Загадывают только авторы")
        if (active(u) != null) throw HttpError(409, "У вас уже идёт загадка")
        val t = Store.tracks[b.optInt("trackId")]?.takeIf { it.userId == u.id && it.visible }
            ?: throw HttpError(400, "Нужна своя песня в каталоге")
        val question = b.s("question").trim(); val answer = b.s("answer").trim()
        if (question.length !in 10..Q_MAX) throw HttpError(400, "Загадка — от 10 до $Q_MAX символов")
        if (answer.isEmpty() || answer.length > A_MAX) throw HttpError(400, "Ответ — до $A_MAX символов")
        val days = b.optInt("days")
        if (days !in DAYS) throw HttpError(400, "Такого срока нет")
        val x = Riddle(Store.nextId(), u.id, t.id, question, answer, now() + days * 86400.0)
        riddles[x.id] = x
        obj("id" to x.id)
    }
    r.get("/api/riddles/{id}") { q -> riddleJson(riddle(q.int("id")), q.user, true) }
    // an answer (thread null) from a listener who heard the song, or a reply in an answer's thread
    // from the riddle's author or that answer's writer
    r.post("/api/riddles/{id}/posts") { q ->
        val u = q.needUser(); val x = riddle(q.int("id")); val b = q.json
        if (!x.open) throw HttpError(409, "Загадка завершена")
        val body = b.s("body").trim()
        if (body.isEmpty()) throw HttpError(400, "Пустой ответ")
        if (body.length > POST_MAX) throw HttpError(400, "Не длиннее $POST_MAX символов")
        val thread = if (b.isNull("thread")) null else b.optInt("thread")
        if (thread == null) {
            if (u.id == x.uid) throw HttpError(403, "Автор не отвечает на свою загадку")
            if (!Store.heard(u.id, x.trackId)) throw HttpError(403, "Сначала послушайте песню")
        } else {
            val root = x.posts.firstOrNull { it.id == thread && it.thread == null } ?: throw HttpError(404, "Ответ не найден")
            if (u.id != x.uid && u.id != root.uid) throw HttpError(403, "Отвечать в этой ветке нельзя")
        }
        val p = Post(Store.nextId(), u.id, thread, body)
        x.posts += p
        obj("id" to p.id)
    }
    // the author marks an answer: 1 «угадал», -1 «не угадал», null takes the mark back
    r.post("/api/riddles/{id}/posts/{pid}/verdict") { q ->
        val u = q.needUser(); val x = riddle(q.int("id"))
        if (u.id != x.uid) throw HttpError(403, "Отмечает только автор загадки")
        if (!x.open) throw HttpError(409, "Загадка завершена")
        val p = x.posts.firstOrNull { it.id == q.int("pid") } ?: throw HttpError(404, "Ответ не найден")
        if (p.uid == x.uid) throw HttpError(400, "Свои ответы не отмечаются")
        val b = q.json
        val v = if (b.isNull("v")) null else b.optInt("v")
        if (v != null && v != 1 && v != -1) throw HttpError(400, "Неверная отметка")
        p.v = v; p.vAt = now()
        obj("ok" to true, "revealed" to x.revealed)
    }
    // hiding a post (with its thread) — the riddle's author or an admin
    r.delete("/api/riddles/{id}/posts/{pid}") { q ->
        val u = q.needUser(); val x = riddle(q.int("id")); own(u, x)
        val pid = q.int("pid")
        if (!x.posts.removeIf { it.id == pid || it.thread == pid }) throw HttpError(404, "Ответ не найден")
        obj("ok" to true)
    }
    r.post("/api/riddles/{id}/finish") { q ->
        val u = q.needUser(); val x = riddle(q.int("id")); own(u, x)
        if (x.open) x.endsAt = now()
        obj("ok" to true)
    }
    r.delete("/api/riddles/{id}") { q ->
        val u = q.needUser(); val x = riddle(q.int("id")); own(u, x)
        riddles.remove(x.id)
        obj("ok" to true)
    }
}
