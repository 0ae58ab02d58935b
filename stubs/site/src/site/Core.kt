// The site's stand-in (stubs/site): sign-in, the session cookie, the catalog and media.
package site

import java.io.File
import java.security.SecureRandom
import org.json.JSONObject

/** Every area's routes; each area keeps its own file. */
fun registerAll(r: Router) {
    coreRoutes(r)
    playerRoutes(r)
    catalogRoutes(r)
    songRoutes(r)
    topsRoutes(r)
    offlineClipRoutes(r)
    chatRoutes(r)
    authorRoutes(r)
    listenerRoutes(r)
    settingsRoutes(r)
    communityRoutes(r)
    riddleRoutes(r)
    guideRoutes(r)
    eventRoutes(r)
}

private val rnd = SecureRandom()
fun token(n: Int = 24): String = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[rnd.nextInt(32)] }.joinToString("")

private class MailCode(val email: String, val at: Double, val uid: Int?, var used: Boolean = false)
private val codes = HashMap<String, MailCode>()

/** The mail stand-in: each message's sign-in link is appended to <dir>/mail/<address>.txt. */
fun sendMail(email: String, link: String) {
    val d = File(Site.dir, "mail").apply { mkdirs() }
    File(d, "$email.txt").appendText(link + "\n")
}

/** Starts a mail sign-in: the link carries a one-time code that lives 30 minutes; with [uid] it adds the address to that user's sign-in methods. */
fun mailLink(email: String, uid: Int? = null): String {
    val c = token(); codes[c] = MailCode(email, now(), uid)
    return "dravitix://auth?code=$c"
}

fun checkEmail(raw: String?): String {
    val e = raw.orEmpty().trim().lowercase()
    if (e.isEmpty()) throw HttpError(400, "Укажите адрес почты")
    if (!Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(e)) throw HttpError(400, "Адрес почты выглядит неверно")
    return e
}

fun signIn(req: Req, u: User) {
    val sid = token(32); Store.sessions[sid] = u.id
    req.setCookies += "sid=$sid; Path=/; Max-Age=2592000; Secure; HttpOnly"
}

fun meJson(u: User?): JSONObject {
    if (u == null) return obj("authenticated" to false, "user" to null)
    val o = obj("authenticated" to true,
        "user" to obj("id" to u.id, "name" to u.name, "email" to u.email, "avatar" to u.avatar, "admin" to u.admin))
    Store.meExtras.forEach { it(u, o) }
    return o
}

fun coreRoutes(r: Router) {
    r.post("/api/auth/email/start") { q ->
        val e = checkEmail(q.json.s("email"))
        sendMail(e, mailLink(e)); obj("ok" to true, "email" to e)
    }
    r.post("/api/auth/app/exchange") { q ->
        val c = codes[q.json.s("code")] ?: throw HttpError(400, "Ссылка недействительна — запросите новую")
        if (c.used) throw HttpError(400, "По этой ссылке уже вошли")
        if (now() - c.at > 1800) throw HttpError(400, "Ссылка устарела — запросите новую")
        c.used = true
        val u = c.uid?.let { Store.users[it] }?.also { it.logins += "email:${c.email}"; if (it.email.isEmpty()) it.email = c.email }
            ?: Store.userByLogin("email:${c.email}") ?: Store.newUser(c.email.substringBefore('@'), "email:${c.email}")
        signIn(q, u); obj("ok" to true)
    }
    r.post("/api/auth/yandex/token") { q ->
        // the stand-in SDK's tokens name the device's stand-in Yandex account
        val t = q.json.s("token")
        if (!t.startsWith("standin:") || t.length < 12) throw HttpError(401, "Яндекс не подтвердил вход")
        val key = "yandex:" + t.removePrefix("standin:")
        val u = Store.userByLogin(key) ?: Store.newUser("Гость Яндекса", key)
        signIn(q, u); obj("ok" to true)
    }
    r.get("/api/auth/me") { q -> meJson(q.user) }
    r.post("/api/auth/logout") { q -> q.session?.let { Store.sessions.remove(it) }; null }
    r.post("/api/auth/logout-all") { q ->
        val u = q.needUser(); Store.sessions.values.removeAll { it == u.id }; null
    }
    // the account's prefs (rc_seen, rc_snd, the bell's *_seen/*_hidden …): {prefs:{k:v}}, null removes k
    r.put("/api/me/prefs") { q ->
        val u = q.needUser(); val p = q.json.optJSONObject("prefs") ?: JSONObject()
        p.keys().forEach { k -> if (p.isNull(k)) u.prefs.remove(k) else u.prefs.put(k, p.get(k)) }
        obj("prefs" to u.prefs)
    }

    r.get("/api/tracks") { q ->
        val u = q.user
        val all = if (q.q("mine") == "true") q.needUser().let { me -> Store.tracks.values.filter { it.userId == me.id } }
            else Store.tracks.values.filter { it.visible }
        val week = now() - 7 * 86400
        val sorted = when (q.q("sort")) {
            "top" -> all.sortedByDescending { it.votes.size }
            "week" -> all.sortedByDescending { votesIn(it, week) }
            else -> all.sortedByDescending { it.createdAt }
        }
        val page = sorted.drop(q.qi("offset", 0)).take(q.qi("limit", 50))
        obj("tracks" to jarr(page.map { Store.trackJson(it, u, full = q.q("lite") == null) }), "total" to all.size)
    }
    r.get("/api/tracks/{id}") { q ->
        val t = Store.track(q.int("id"))
        if (t.hidden == 2 && t.userId != q.user?.id) throw HttpError(404, "Песня не найдена")
        Store.trackJson(t, q.user)
    }
    r.post("/api/tracks/{id}/vote") { q ->
        val u = q.needUser(); val t = Store.track(q.int("id"))
        val v = if (u.id in t.votes) { t.votes.remove(u.id); false } else { t.votes += u.id; true }
        Store.events += Event(if (v) "vote" else "unvote", t.id, u.id)   // when: the weekly charts
        obj("voted" to v, "votes" to t.votes.size)
    }
    // listening counters: ?src=radio marks plays on air
    for (kind in listOf("play", "heard", "complete")) r.post("/api/tracks/{id}/$kind") { q ->
        val t = Store.track(q.int("id"))
        Store.events += Event(kind, t.id, q.user?.id ?: 0, src = q.q("src").orEmpty()); null
    }
    r.get("/media/{id}.wav") { q -> Reply(Store.wav(Store.track(q.int("id"))), "audio/wav") }
    r.get("/media/{id}.png") { q -> Reply(Store.png(q.int("id")), "image/png") }
}
