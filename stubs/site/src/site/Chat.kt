// The site's stand-in (stubs/site): the Chat area's endpoints — the live chat with its days, replies,
// edits, images, tracks, mentions, reactions, reports, polls, search, jumps, typing and presence,
// the mentions list of the bell, and reports on video circles.
package site

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.ZoneId
import javax.imageio.ImageIO
import org.json.JSONObject

private class ChatPoll(val options: MutableList<String>, val endsAt: Double?) {
    /** voter's user id → option */
    val votes = LinkedHashMap<Int, Int>()
    var closedAt: Double? = null
    val closed: Boolean get() = closedAt != null || (endsAt != null && now() >= endsAt)
}

private class ChatMsg(val id: Int, val kind: String, val uid: Int, var body: String, val replyTo: Int?) {
    val at = now()
    /** a "pollend" message: the poll it tells the result of */
    var pollOf: Int? = null
    var edited = false
    var image: JSONObject? = null
    var trackId: Int? = null
    var poll: ChatPoll? = null
    /** user id → +1 / -1 */
    val reactions = LinkedHashMap<Int, Int>()
    /** the feed's revision at the last change: GET /api/chat?rev= returns what changed since */
    var rev = 0
}

private object ChatDb {
    val msgs = ArrayList<ChatMsg>()
    var seq = 0
    var rev = 0
    /** user id → when they last sent "typing" */
    val typing = HashMap<Int, Double>()
    /** a user ("u<id>") or a signed-out device ("g<address>") → last state poll and whether the chat was open */
    val seen = HashMap<String, Pair<Double, Boolean>>()
    /** file name → bytes and type of the chat's images */
    val images = HashMap<String, Pair<ByteArray, String>>()
    /** message reports: message id, reporter, reason, when */
    val reports = ArrayList<JSONObject>()
    /** avatar video's owner → users who reported it */
    val videoReports = HashMap<Int, LinkedHashSet<Int>>()
    val zone: ZoneId = ZoneId.of("Europe/Moscow")

    fun touch(m: ChatMsg) { m.rev = ++rev }
    fun msg(id: Int): ChatMsg = msgs.firstOrNull { it.id == id } ?: throw HttpError(404, "Сообщение не найдено")
    fun day(at: Double): String = Instant.ofEpochMilli((at * 1000).toLong()).atZone(zone).toLocalDate().toString()
    fun handle(uid: Int): String? = Store.authors.values.firstOrNull { it.userId == uid }?.handle

    /** Users named in [body] as @name or @handle. */
    fun named(body: String): Set<Int> = Store.users.values.filter { u ->
        (listOf(u.name) + Store.authors.values.filter { it.userId == u.id }.map { it.handle }).any { n ->
            n.isNotBlank() && Regex("@" + Regex.escape(n) + "(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE).containsMatchIn(body)
        }
    }.map { it.id }.toSet()

    /** Addressed to [uid]: someone else's message that names them or answers theirs. */
    fun toUser(m: ChatMsg, uid: Int): Boolean = m.uid != uid &&
        (uid in named(m.body) || m.replyTo?.let { r -> msgs.firstOrNull { it.id == r }?.uid == uid } == true)

    fun pollJson(p: ChatPoll, u: User?): JSONObject {
        val counts = p.options.indices.map { i -> p.votes.values.count { it == i } }
        return obj("options" to jarr(p.options.mapIndexed { i, t -> obj("text" to t, "n" to counts[i]) }),
            "total" to p.votes.size, "my" to u?.let { p.votes[it.id] }, "closed" to p.closed,
            "ends_at" to p.endsAt, "closed_at" to (p.closedAt ?: p.endsAt?.takeIf { p.closed }))
    }

    fun json(m: ChatMsg, u: User?): JSONObject {
        val a = Store.users[m.uid]
        val t = m.trackId?.let { Store.tracks[it] }
        val r = m.replyTo?.let { id -> msgs.firstOrNull { it.id == id } }
        return obj("id" to m.id, "kind" to m.kind, "body" to m.body, "created_at" to m.at, "day" to day(m.at),
            "author" to a?.name, "avatar" to a?.avatar, "mine" to (u?.id == m.uid), "uid" to m.uid,
            "handle" to handle(m.uid), "edited" to m.edited, "to_me" to (u != null && toUser(m, u.id)),
            "likes" to m.reactions.values.count { it == 1 }, "dislikes" to m.reactions.values.count { it == -1 },
            "my" to (u?.let { m.reactions[it.id] } ?: 0), "image" to m.image,
            "track" to t?.let { obj("id" to it.id, "title" to it.title, "author" to (Store.authors[it.handle]?.name ?: it.handle),
                "cover" to (it.coverUrl ?: "/media/${it.id}.png")) },
            "reply" to r?.let { obj("id" to it.id, "author" to Store.users[it.uid]?.name, "body" to it.body) },
            "poll" to m.poll?.let { pollJson(it, u) }, "poll_of" to m.pollOf)
    }

    fun page(list: List<ChatMsg>, u: User?) = jarr(list.map { json(it, u) })

    /** A track linked in the text (…/t/<id>) travels with the message. */
    fun linkTrack(m: ChatMsg) {
        m.trackId = Regex("""/t/(\d+)""").find(m.body)?.groupValues?.get(1)?.toInt()?.takeIf { it in Store.tracks }
    }

    fun post(u: User, kind: String, body: String, replyTo: Int?): ChatMsg {
        replyTo?.let { msg(it) }
        val m = ChatMsg(++seq, kind, u.id, body, replyTo)
        linkTrack(m); touch(m); msgs += m; typing.remove(u.id)
        return m
    }

    fun replyTo(o: JSONObject): Int? = if (o.isNull("reply_to")) null else o.optInt("reply_to").takeIf { it > 0 }

    fun seenBy(u: User?, since: Int) = maxOf(since, u?.prefs?.optString("rc_seen")?.toIntOrNull() ?: 0)

    fun mentions(u: User) = msgs.filter { toUser(it, u.id) }.asReversed()
    fun unreadMentions(u: User) = mentions(u).count { it.at > u.extra.optDouble("mentions_seen", 0.0) }

    fun own(q: Req): Pair<User, ChatMsg> {
        val u = q.needUser(); val m = msg(q.int("id"))
        if (m.uid != u.id) throw HttpError(403, "Это не ваше сообщение")
        return u to m
    }

    fun poll(m: ChatMsg): ChatPoll = m.poll ?: throw HttpError(404, "Голосование не найдено")
}

fun chatRoutes(r: Router) {
    val db = ChatDb
    Store.meExtras += { u, o -> o.put("mentions", db.unreadMentions(u)) }
    // the bell: a closed poll reaches whoever made it or voted in it
    Fans.sources += { u ->
        db.msgs.filter { it.kind == "pollend" }.mapNotNull { e ->
            val m = db.msgs.firstOrNull { it.id == e.pollOf }; val p = m?.poll
            if (p == null || (m.uid != u.id && u.id !in p.votes)) null
            else obj("kind" to "pollend", "title" to m.body, "mid" to m.id, "own" to (m.uid == u.id), "at" to e.at,
                "my" to p.votes[u.id]?.let { p.options[it] }, "sum" to "голосов: ${p.votes.size}")
        }
    }

    // the feed: the latest page; ?before=<id> an older page; ?after=<id>&rev=<n> what is new or changed since
    r.get("/api/chat") { q ->
        val u = q.user
        val limit = q.qi("limit", 50)
        val after = q.q("after")?.toIntOrNull()
        val items = if (after != null) {
            val rev = q.qi("rev", 0)
            db.msgs.filter { it.id > after || it.rev > rev }
        } else {
            val before = q.qi("before", Int.MAX_VALUE)
            db.msgs.filter { it.id < before }.takeLast(limit)
        }
        val hasMore = after == null && items.isNotEmpty() && db.msgs.first().id < items.first().id
        obj("items" to db.page(items, u), "has_more" to hasMore, "rev" to db.rev, "last_id" to (db.msgs.lastOrNull()?.id ?: 0))
    }

    r.post("/api/chat") { q ->
        val u = q.needUser()
        val body = q.json.s("body").trim()
        if (body.isEmpty()) throw HttpError(400, "Пустое сообщение")
        db.json(db.post(u, "msg", body, db.replyTo(q.json)), u)
    }

    r.put("/api/chat/{id}") { q ->
        val (u, m) = db.own(q)
        if (m.kind != "msg") throw HttpError(400, "Это сообщение не меняется")
        val body = q.json.s("body").trim()
        if (body.isEmpty()) throw HttpError(400, "Пустое сообщение")
        m.body = body; m.edited = true; db.linkTrack(m); db.touch(m)
        db.json(m, u)
    }

    // an image with a caption: multipart file, caption, reply_to
    r.post("/api/chat/image") { q ->
        val u = q.needUser()
        val f = q.parts["file"] ?: throw HttpError(400, "Нет картинки")
        val img = runCatching { ImageIO.read(ByteArrayInputStream(f.bytes)) }.getOrNull() ?: throw HttpError(400, "Это не картинка")
        val png = f.bytes.size > 3 && f.bytes[1] == 'P'.code.toByte()
        val m = db.post(u, "msg", q.parts["caption"]?.text.orEmpty().trim(), q.parts["reply_to"]?.text?.toIntOrNull())
        val name = "${m.id}." + if (png) "png" else "jpg"
        db.images[name] = f.bytes to if (png) "image/png" else "image/jpeg"
        m.image = obj("url" to "/media/chat/$name", "w" to img.width, "h" to img.height)
        db.json(m, u)
    }
    r.get("/media/chat/{name}") { q ->
        val (b, t) = db.images[q.params["name"]] ?: throw HttpError(404, "Не найдено"); Reply(b, t)
    }

    r.post("/api/chat/typing") { q ->
        val u = q.needUser()
        if (q.q("on") == "0") db.typing.remove(u.id) else db.typing[u.id] = now(); null
    }

    // ?open=1 while the chat is on screen; since = the last id the app knows (ping), seen = its last seen id
    r.get("/api/chat/state") { q ->
        val u = q.user
        val t = now()
        db.seen[u?.let { "u${it.id}" } ?: ("g" + q.ex.remoteAddress.address.hostAddress)] = t to (q.q("open") == "1")
        val since = q.qi("since", 0)
        val seen = db.seenBy(u, q.qi("seen", 0))
        val others = { m: ChatMsg -> u == null || m.uid != u.id }
        // who hid their presence (settings: show_online) is not listed
        val recent = (db.seen.filterKeys { it.startsWith("u") }.filterValues { t - it.first < 600 }
            .keys.map { it.drop(1).toInt() }.toSet() + db.msgs.takeLast(50).map { it.uid })
            .filter { Store.users[it]?.extra?.optBoolean("show_online", true) != false }
        val online = { id: Int -> db.seen["u$id"]?.let { t - it.first < 60 } == true }
        val people = recent.mapNotNull { Store.users[it] }.sortedWith(compareBy({ !online(it.id) }, { it.name }))
        val polls = db.msgs.mapNotNull { it.poll }
        val fresh = db.msgs.filter { it.id > since && others(it) }
        val o = obj(
            "viewers" to db.seen.values.count { it.second && t - it.first < 15 },
            "listeners" to db.seen.values.count { t - it.first < 60 },
            "people" to jarr(people.map { p -> obj("id" to p.id, "name" to p.name, "avatar" to p.avatar, "online" to online(p.id), "handle" to db.handle(p.id)) }),
            "typing" to jarr(db.typing.filter { (id, at) -> id != u?.id && t - at < 5 }.keys.mapNotNull { Store.users[it]?.name }),
            "polls" to obj("open" to polls.count { !it.closed }, "closed" to polls.count { it.closed },
                "unvoted" to (u?.let { me -> polls.count { !it.closed && me.id !in it.votes } } ?: 0)),
            "last_id" to (db.msgs.lastOrNull()?.id ?: 0),
            "ping" to obj("me" to (if (since > 0 && u != null) fresh.count { db.toUser(it, u.id) } else 0),
                "new" to (if (since > 0) fresh.size else 0)),
            "avv" to JSONObject().apply {
                Store.users.values.filter { it.extra.optString("avatar_video").isNotEmpty() && it.id !in hiddenVideos() }
                    .forEach { put("${it.id}", it.extra.optString("avatar_video")) }
            },
            "authed" to (u != null), "img_ok" to (u != null), "img_why" to if (u == null) "Картинки могут отправлять только вошедшие" else "",
            "poll_ok" to (u != null), "seen" to seen, "unread" to db.msgs.count { it.id > seen && others(it) },
        )
        u?.prefs?.optString("rc_snd")?.takeIf { it.isNotEmpty() }?.let { o.put("rc_snd", it) }
        o
    }

    // the calendar: days with their message counts, the latest first
    r.get("/api/chat/days") { _ ->
        obj("days" to jarr(db.msgs.groupBy { db.day(it.at) }.map { (d, l) -> obj("day" to d, "n" to l.size) }.asReversed()))
    }

    // ?day=YYYY-MM-DD → its first message; ?id=N → that message. The page runs from a little before it to the latest.
    r.get("/api/chat/jump") { q ->
        val near = q.q("day")?.let { d -> db.msgs.firstOrNull { db.day(it.at) == d } }
            ?: q.q("id")?.toIntOrNull()?.let { id -> db.msgs.firstOrNull { it.id == id } }
        if (near == null) obj("near" to null)
        else {
            val from = maxOf(0, db.msgs.indexOf(near) - 10)
            obj("near" to near.id, "items" to db.page(db.msgs.drop(from), q.user), "has_more" to (from > 0), "rev" to db.rev)
        }
    }

    // words all found in the text, the latest first, 20 a page
    r.get("/api/chat/search") { q ->
        val terms = q.q("q").orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val all = if (terms.isEmpty()) emptyList() else db.msgs.filter { m -> terms.all { m.body.lowercase().contains(it) } }.asReversed()
        val off = q.qi("offset", 0); val lim = q.qi("limit", 20)
        obj("items" to db.page(all.drop(off).take(lim), q.user), "total" to all.size, "terms" to jarr(terms), "more" to (off + lim < all.size))
    }

    r.post("/api/chat/{id}/react") { q ->
        val u = q.needUser(); val m = db.msg(q.int("id"))
        if (m.uid == u.id) throw HttpError(400, "Свои сообщения не оценивают")
        val v = q.json.optInt("v")
        if (v != 1 && v != -1) throw HttpError(400, "Оценка — 1 или -1")
        if (m.reactions[u.id] == v) m.reactions.remove(u.id) else m.reactions[u.id] = v
        db.touch(m); db.json(m, u)
    }

    r.post("/api/chat/{id}/report") { q ->
        val u = q.needUser(); val m = db.msg(q.int("id"))
        if (m.uid == u.id) throw HttpError(400, "Это ваше сообщение")
        db.reports += obj("mid" to m.id, "uid" to u.id, "reason" to q.json.s("reason"), "at" to now()); null
    }

    // polls: question, 2–10 options, days 0 (no end) / 1 / 3 / 7
    r.post("/api/chat/poll") { q ->
        val u = q.needUser()
        val question = q.json.s("question").trim()
        if (question.length < 3) throw HttpError(400, "Вопрос слишком короткий")
        val a = q.json.optJSONArray("options")
        val opts = (0 until (a?.length() ?: 0)).map { a!!.optString(it).trim() }.filter { it.isNotEmpty() }
        if (opts.size < 2) throw HttpError(400, "Нужно хотя бы два варианта")
        if (opts.size > 10) throw HttpError(400, "Не больше десяти вариантов")
        val days = q.json.optInt("days")
        val m = db.post(u, "poll", question, db.replyTo(q.json))
        m.poll = ChatPoll(opts.toMutableList(), if (days > 0) m.at + days * 86400.0 else null)
        db.json(m, u)
    }
    // {option: i} votes or changes the vote, {option: null} takes it back
    r.post("/api/chat/{id}/vote") { q ->
        val u = q.needUser(); val m = db.msg(q.int("id")); val p = db.poll(m)
        if (p.closed) throw HttpError(400, "Голосование закрыто")
        if (q.json.isNull("option")) p.votes.remove(u.id)
        else {
            val i = q.json.optInt("option", -1)
            if (i !in p.options.indices) throw HttpError(400, "Нет такого варианта")
            p.votes[u.id] = i
        }
        db.touch(m); obj("poll" to db.pollJson(p, u))
    }
    r.post("/api/chat/{id}/close") { q ->
        val (u, m) = db.own(q); val p = db.poll(m)
        if (!p.closed) {
            p.closedAt = now()
            // the result goes to the chat as a message that leads to the poll
            val lead = p.votes.values.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            db.post(u, "pollend", "Голосование «${m.body}» завершено" + (lead?.let { ": побеждает «${p.options[it]}»" } ?: ""), null).pollOf = m.id
        }
        db.touch(m); obj("poll" to db.pollJson(p, u))
    }
    r.put("/api/chat/{id}/question") { q ->
        val (u, m) = db.own(q); val p = db.poll(m)
        val question = q.json.s("question").trim()
        if (p.closed) throw HttpError(400, "Голосование закрыто")
        if (now() - m.at > 3600) throw HttpError(400, "Вопрос можно менять только в первый час")
        if (question.length < 3) throw HttpError(400, "Вопрос слишком короткий")
        m.body = question; m.edited = true; db.touch(m)
        db.json(m, u)
    }
    // option index → names of those who chose it
    r.get("/api/chat/{id}/voters") { q ->
        val p = db.poll(db.msg(q.int("id")))
        obj("voters" to JSONObject().apply {
            p.options.indices.forEach { i -> put("$i", jarr(p.votes.filterValues { it == i }.keys.mapNotNull { Store.users[it]?.name })) }
        })
    }
    // ?tab=open|closed, the latest first, 20 a page
    r.get("/api/chat/polls") { q ->
        val closed = q.q("tab") == "closed"
        val all = db.msgs.filter { it.poll != null && it.poll!!.closed == closed }.asReversed()
        val off = q.qi("offset", 0); val lim = q.qi("limit", 20)
        obj("items" to db.page(all.drop(off).take(lim), q.user), "total" to all.size, "terms" to jarr(emptyList<String>()), "more" to (off + lim < all.size))
    }

    // the bell's mentions: chat messages that name the user or answer theirs
    r.get("/api/me/mentions") { q ->
        val u = q.needUser(); val seenAt = u.extra.optDouble("mentions_seen", 0.0)
        obj("items" to jarr(db.mentions(u).take(50).map { m ->
            val a = Store.users[m.uid]
            obj("id" to m.id, "author" to a?.name, "avatar" to a?.avatar, "body" to m.body, "created_at" to m.at, "unread" to (m.at > seenAt))
        }))
    }
    r.post("/api/me/mentions/seen") { q -> q.needUser().extra.put("mentions_seen", now()); null }

    // a complaint about someone's video circle; two people's complaints hide it until a moderator looks
    r.post("/api/avatar-video/{uid}/report") { q ->
        val u = q.needUser(); val owner = Store.users[q.int("uid")] ?: throw HttpError(404, "Не найдено")
        if (owner.extra.optString("avatar_video").isEmpty()) throw HttpError(404, "Видео нет")
        db.videoReports.getOrPut(owner.id) { LinkedHashSet() } += u.id
        obj("ok" to true, "hidden" to (owner.id in hiddenVideos()))
    }
}

/**
 * The bell's «pollend» items for [u] (for /api/me/fans): closed polls they started or voted in —
 * kind, mid (the poll's message), title (its question), sum (the result), my (their choice), at.
 */
fun chatPollEnds(u: User): List<JSONObject> = ChatDb.msgs.mapNotNull { m ->
    val p = m.poll?.takeIf { it.closed && (m.uid == u.id || u.id in it.votes) } ?: return@mapNotNull null
    val counts = p.options.indices.map { i -> p.votes.values.count { it == i } }
    val lead = counts.indices.maxByOrNull { counts[it] }?.takeIf { counts[it] > 0 }
    obj("kind" to "pollend", "mid" to m.id, "title" to m.body, "at" to (p.closedAt ?: p.endsAt),
        "sum" to (lead?.let { "победил «${p.options[it]}» (${counts[it]} из ${p.votes.size})" } ?: "никто не проголосовал"),
        "my" to p.votes[u.id]?.let { p.options[it] })
}

private fun hiddenVideos(): Set<Int> = ChatDb.videoReports.filterValues { it.size >= 2 }.keys
