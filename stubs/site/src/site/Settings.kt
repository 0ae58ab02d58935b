// The site's stand-in (stubs/site): the Settings area's endpoints — the account as /api/me shows it,
// sign-in methods, names, avatar and video card, links, presence, broadcast, battle mail.
package site

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/** What /api/battles/me holds beyond the mail flag (the battles area adds the user's "battles"). */
val battlesMeBlocks = ArrayList<(User, JSONObject) -> Unit>()

// The user's settings live in User.extra: nick, show_nick, name_real (the profile name while the
// nick is shown), socials/donate (arrays of URLs), show_online, show_listening, anonymous, stream_ok,
// stream_peer, stream_key, battle_mail, avatar_before, avatar_video (its URL, read by the chat).
// An author's Suno name is kept in Author.extra.suno_name while an author name stands in its place.
private object Files {
    val avatars = HashMap<Int, ByteArray>()
    val videos = HashMap<Int, Pair<ByteArray, String>>()
    var rev = 0
}

private val SOCIAL = listOf(
    "vk.com" to ("vk" to "ВКонтакте"), "vk.ru" to ("vk" to "ВКонтакте"), "t.me" to ("tg" to "Telegram"),
    "youtube.com" to ("yt" to "YouTube"), "youtu.be" to ("yt" to "YouTube"), "rutube.ru" to ("rutube" to "Rutube"),
    "dzen.ru" to ("dzen" to "Дзен"), "ok.ru" to ("ok" to "Одноклассники"), "tiktok.com" to ("tiktok" to "TikTok"),
    "soundcloud.com" to ("sc" to "SoundCloud"), "music.yandex.ru" to ("ym" to "Яндекс Музыка"),
)
private val DONATE = listOf(
    "pay.cloudtips.ru" to ("cloudtips" to "CloudTips"), "ko-fi.com" to ("kf" to "Ko-fi"),
    "boosty.to" to ("boosty" to "Boosty"), "yoomoney.ru" to ("yoomoney" to "ЮMoney"),
    "donationalerts.com" to ("da" to "DonationAlerts"),
)

private fun host(url: String): String =
    runCatching { URI(url).host }.getOrNull().orEmpty().lowercase().removePrefix("www.").removePrefix("m.")

private fun kindOf(url: String, table: List<Pair<String, Pair<String, String>>>): Pair<String, String>? {
    val h = host(url)
    return table.firstOrNull { (d, _) -> h == d || h.endsWith(".$d") }?.second
}

/** A link as typed: trimmed, https:// added when it has no scheme; one without a host is refused. */
private fun cleanUrl(raw: String): String {
    val s = raw.trim().let { if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(it)) it else "https://$it" }
    if (s.contains(' ') || !host(s).contains('.')) throw HttpError(400, "Ссылка выглядит неверно: ${raw.trim()}")
    return s
}

private fun links(u: User, key: String, table: List<Pair<String, Pair<String, String>>>): JSONArray {
    val a = u.extra.optJSONArray(key) ?: JSONArray()
    return jarr((0 until a.length()).map { i ->
        val url = a.getString(i)
        val (kind, label) = kindOf(url, table) ?: ("site" to host(url))
        obj("url" to url, "label" to label, "kind" to kind)
    })
}

private fun putLinks(q: Req, key: String, max: Int, table: List<Pair<String, Pair<String, String>>>, only: Boolean): JSONArray {
    val u = q.needUser()
    val a = q.json.optJSONArray("links") ?: throw HttpError(400, "Нужен список ссылок")
    val urls = (0 until a.length()).map { cleanUrl(a.optString(it)) }
    if (urls.size > max) throw HttpError(400, "Не больше $max ссылок")
    if (only) urls.firstOrNull { kindOf(it, table) == null }?.let {
        throw HttpError(400, "Для донатов подходят CloudTips, Ko-fi, Boosty, ЮMoney и DonationAlerts")
    }
    u.extra.put(key, jarr(urls))
    return links(u, key, table)
}

private fun handlesOf(u: User) = Store.authors.values.filter { it.userId == u.id }

private fun loginsJson(u: User) = jarr(u.logins.map { obj("key" to it, "provider" to it.substringBefore(':')) })

private fun streamJson(u: User): JSONObject {
    val key = u.extra.optString("stream_key").ifEmpty { token(20).also { u.extra.put("stream_key", it) } }
    val url = "https://app.example/obs/$key"
    val mine = Store.tracks.values.count { it.userId == u.id && it.visible }
    val all = Store.tracks.values.count { t -> t.visible && Store.users[t.userId]?.extra?.optBoolean("stream_ok", true) != false }
    return obj("url" to url, "own" to obj("url" to "$url?src=own", "n" to mine), "all" to obj("url" to "$url?src=all", "n" to all))
}

fun meSettingsJson(u: User): JSONObject {
    val x = u.extra
    val hs = handlesOf(u)
    val an = x.optString("author_name")
    val o = obj(
        "id" to u.id,
        "user" to obj("id" to u.id, "name" to u.name, "email" to u.email, "avatar" to u.avatar),
        "names" to obj("name" to x.optString("name_real", u.name), "nick" to x.optString("nick"),
            "show_nick" to x.optBoolean("show_nick")),
        "logins" to loginsJson(u),
        "author_name" to if (an.isEmpty()) null else obj("name" to an),
        "handles" to jarr(hs.map { a ->
            obj("handle" to a.handle, "display_name" to a.extra.optString("suno_name", a.name), "avatar" to a.avatar, "shown" to a.shown)
        }),
        "avatar_own" to (u.id in Files.avatars),
        "avatar_video_can" to true,
        "avatar_video" to x.optString("avatar_video").takeIf { it.isNotEmpty() }?.let { obj("url" to it, "hidden" to false) },
        "socials" to links(u, "socials", SOCIAL),
        "donate" to links(u, "donate", DONATE),
        "show_online" to x.optBoolean("show_online", true),
        "show_listening" to x.optBoolean("show_listening", false),
        "stream_ok" to x.optBoolean("stream_ok", true),
        "stream_peer" to x.optBoolean("stream_peer", true),
    )
    Store.meBlocks.forEach { it(u, o) }   // each area's block (listener, handles …)
    return o
}

fun settingsRoutes(r: Router) {
    r.get("/api/me") { q -> meSettingsJson(q.needUser()) }

    // sign-in methods; a new address is added once the link mailed to it is followed
    r.get("/api/me/logins") { q -> obj("logins" to loginsJson(q.needUser())) }
    r.post("/api/me/logins/email") { q ->
        val u = q.needUser(); val e = checkEmail(q.json.s("email"))
        val owner = Store.userByLogin("email:$e")
        if (owner?.id == u.id) throw HttpError(400, "Этот адрес уже привязан")
        if (owner != null) throw HttpError(400, "Этот адрес привязан к другому аккаунту")
        sendMail(e, mailLink(e, u.id)); obj("ok" to true, "email" to e)
    }
    r.delete("/api/me/logins") { q ->
        val u = q.needUser(); val key = q.q("key").orEmpty()
        if (key !in u.logins) throw HttpError(404, "Такого способа входа нет")
        if (u.logins.size == 1) throw HttpError(400, "Это последний способ входа — его нельзя отвязать")
        u.logins.remove(key)
        if (key == "email:${u.email}") u.email = u.logins.firstOrNull { it.startsWith("email:") }?.removePrefix("email:").orEmpty()
        obj("logins" to loginsJson(u))
    }

    // the name others see: the profile name or the nick
    r.put("/api/me/name") { q ->
        val u = q.needUser(); val x = u.extra
        val nick = q.json.s("nick").trim()
        if (nick.isNotEmpty() && nick.length !in 2..32) throw HttpError(400, "Ник — от 2 до 32 символов")
        val show = q.json.optBoolean("showNick") && nick.isNotEmpty()
        val real = x.optString("name_real", u.name)
        x.put("nick", nick); x.put("show_nick", show)
        if (show) { x.put("name_real", real); u.name = nick } else { x.remove("name_real"); u.name = real }
        obj("names" to obj("name" to real, "nick" to nick, "show_nick" to show))
    }

    // one name under all the author's songs; empty gives the Suno profiles' names back
    r.put("/api/me/author-name") { q ->
        val u = q.needUser(); val name = q.json.s("name").trim()
        val hs = handlesOf(u).ifEmpty { throw HttpError(403, "Имя автора — для подтверждённых авторов") }
        if (name.isEmpty()) {
            hs.forEach { a -> if (a.extra.has("suno_name")) a.name = a.extra.remove("suno_name") as String }
            u.extra.remove("author_name")
        } else {
            if (name.length !in 2..40) throw HttpError(400, "Имя автора — от 2 до 40 символов")
            val at = u.extra.optDouble("author_name_at", 0.0)
            if (name != u.extra.optString("author_name") && now() - at < 86400) throw HttpError(429, "Менять имя автора можно раз в сутки")
            hs.forEach { a -> if (!a.extra.has("suno_name")) a.extra.put("suno_name", a.name); a.name = name }
            u.extra.put("author_name", name).put("author_name_at", now())
        }
        obj("author_name" to if (name.isEmpty()) null else obj("name" to name))
    }

    // the avatar photo: stored here and served back; deleting returns the one from Yandex / Suno
    r.post("/api/me/avatar") { q ->
        val u = q.needUser(); val f = q.parts["file"] ?: throw HttpError(400, "Нет файла")
        if (f.bytes.isEmpty() || f.type?.startsWith("image/") != true) throw HttpError(400, "Нужна картинка")
        if (u.id !in Files.avatars) u.extra.put("avatar_before", u.avatar ?: "")
        Files.avatars[u.id] = f.bytes
        u.avatar = "/media/avatar/${u.id}.jpg?v=${++Files.rev}"
        Store.authors.values.filter { it.userId == u.id }.forEach { it.avatar = u.avatar }   // the user's author profiles show it too
        obj("avatar" to u.avatar)
    }
    r.delete("/api/me/avatar") { q ->
        val u = q.needUser()
        if (Files.avatars.remove(u.id) == null) throw HttpError(404, "Своего аватара нет")
        Store.authors.values.filter { it.userId == u.id && it.avatar == u.avatar }.forEach { it.avatar = null }
        u.avatar = (u.extra.remove("avatar_before") as? String)?.ifEmpty { null }
        obj("avatar" to u.avatar)
    }
    r.get("/media/avatar/{id}.jpg") { q -> Reply(Files.avatars[q.int("id")] ?: throw HttpError(404, "Не найдено"), "image/jpeg") }

    // the video card (the chat's circle at the avatar)
    r.post("/api/me/avatar-video") { q ->
        val u = q.needUser(); val f = q.parts["file"] ?: throw HttpError(400, "Нет файла")
        if (f.bytes.isEmpty()) throw HttpError(400, "Пустой файл")
        if (f.type != null && !f.type.startsWith("video/")) throw HttpError(400, "Нужно видео")
        Files.videos[u.id] = f.bytes to (f.type ?: "video/mp4")
        u.extra.put("avatar_video", "/media/visit/${u.id}.mp4?v=${++Files.rev}")
        obj("avatar_video" to obj("url" to u.extra.getString("avatar_video"), "hidden" to false))
    }
    r.delete("/api/me/avatar-video") { q ->
        val u = q.needUser()
        if (Files.videos.remove(u.id) == null) throw HttpError(404, "Видеовизитки нет")
        u.extra.remove("avatar_video"); null
    }
    r.get("/media/visit/{id}.mp4") { q ->
        val (b, type) = Files.videos[q.int("id")] ?: throw HttpError(404, "Не найдено"); Reply(b, type)
    }

    // links on the author's page and at the songs
    r.put("/api/me/socials") { q -> obj("socials" to putLinks(q, "socials", 6, SOCIAL, only = false)) }
    r.put("/api/me/donate") { q -> obj("donate" to putLinks(q, "donate", 3, DONATE, only = true)) }

    // presence: «я здесь» and what I listen to (the Движ feed may also send anonymous)
    r.put("/api/me/online") { q -> val u = q.needUser(); u.extra.put("show_online", q.json.optBoolean("show")); null }
    r.put("/api/me/listening") { q ->
        val u = q.needUser(); u.extra.put("show_listening", q.json.optBoolean("show"))
        if (q.json.has("anonymous")) u.extra.put("anonymous", q.json.optBoolean("anonymous")); null
    }

    // broadcast: my songs in DRAVITIX's and in other authors' broadcasts; the OBS address is the user's own
    r.put("/api/me/stream") { q -> val u = q.needUser(); u.extra.put("stream_ok", q.json.optBoolean("on")); null }
    r.put("/api/me/stream-peer") { q -> val u = q.needUser(); u.extra.put("stream_peer", q.json.optBoolean("on")); null }
    r.get("/api/me/stream") { q -> streamJson(q.needUser()) }
    r.get("/obs/{key}") { q ->
        val u = Store.users.values.firstOrNull { it.extra.optString("stream_key") == q.params["key"] } ?: throw HttpError(404, "Не найдено")
        Reply("<!doctype html><title>DRAVITIX · ${u.name}</title><body>DRAVITIX · ${q.q("src") ?: "own"}</body>".toByteArray(), "text/html; charset=utf-8")
    }

    // battles: mail about challenges
    r.get("/api/battles/me") { q ->
        val u = q.needUser()
        obj("mail" to u.extra.optBoolean("battle_mail", true)).also { o -> battlesMeBlocks.forEach { it(u, o) } }
    }
    r.put("/api/me/battle-mail") { q -> val u = q.needUser(); u.extra.put("battle_mail", q.json.optBoolean("on")); null }
    r.get("/api/batteries") { q -> q.needUser(); obj("enabled" to true) }
}
