// The site's stand-in (stubs/site): the Community area's endpoints.
package site

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

private val EMOJI = listOf("🎧", "🎸", "🎹", "🥁", "🎷", "🎺", "🎻", "🪕")

/** A track as the Движ feed sends it. */
private fun feedTrack(t: Track) = obj(
    "id" to t.id, "title" to t.title, "author" to (Store.authors[t.handle]?.name ?: t.handle),
    "author_id" to t.userId, "handle" to t.handle, "cover" to (t.coverUrl ?: "/media/${t.id}.png"),
    "src" to "/media/${t.id}.wav", "duration" to t.duration, "genre" to t.genre, "subgenre" to t.subgenre,
)

/** GET /api/dvizh: the last day's plays of signed-in listeners, newest first, one per listener and song. */
private fun dvizh(me: User?): JSONObject {
    val t = now()
    val plays = Store.events.filter { it.kind == "play" && it.userId > 0 && it.at > t - 86400 && Store.tracks[it.trackId]?.visible == true }
        .sortedByDescending { it.at }.distinctBy { it.userId to it.trackId }.take(60)
    val items = plays.map { e ->
        val u = Store.users.getValue(e.userId); val tr = Store.track(e.trackId)
        val show = u.extra.optBoolean("show_listening", false)
        obj("track" to feedTrack(tr), "at" to e.at, "live" to (t - e.at < tr.duration), "mine" to (u.id == me?.id),
            // shown: the avatar without the name (the name only when the listener also gave up anonymity)
            "avatar" to (if (show) u.avatar else null),
            "who" to (if (show && !u.extra.optBoolean("anonymous", true)) u.name else ""),
            "anon" to obj("h" to u.id * 47 % 360, "e" to EMOJI[u.id % EMOJI.size]))
    }
    val radio = Store.tracks.values.filter { it.visible && !it.isMix }
    return obj(
        "ok" to true, "now" to t, "items" to jarr(items),
        "me" to me?.let { obj("show" to it.extra.optBoolean("show_listening", false), "avatar" to (it.avatar != null)) },
        "radio" to obj("name" to "Эфир", "now" to radio.firstOrNull()?.title, "genre" to ""),
        "stats" to obj(
            "listeners" to Store.events.filter { it.src == "radio" && it.userId > 0 && it.at > t - 600 }.map { it.userId }.distinct().size,
            "day" to Store.events.filter { it.kind == "play" && it.userId > 0 && it.at > t - 86400 }.map { it.userId }.distinct().size),
    )
}

/** The app's newer build: a version above the installed one (57), with its APK served here. */
private object AppBuild {
    const val CODE = 58
    const val NAME = "2.0.38"
    /** A small zip standing in for the APK (the host's installer reads no further). */
    val apk: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml")); z.write(ByteArray(4096) { (it % 251).toByte() }); z.closeEntry()
            z.putNextEntry(ZipEntry("classes.dex")); z.write(ByteArray(200_000) { (it * 31 % 253).toByte() }); z.closeEntry()
        }
        out.toByteArray()
    }
}

/** POST /api/feedback: suggestions ({body, contact}) and song orders ({message, source, url}) with who sent them. */
val feedback = ArrayList<JSONObject>()

private val SORTS = listOf("plays" to "По прослушиваниям", "votes" to "По голосам", "tracks" to "По числу песен", "new" to "Новые")
private const val NEW_DAYS = 14

fun communityRoutes(r: Router) {
    r.get("/api/authors-all") { q ->
        val t = now()
        val list = Store.authors.values.filter { it.shown }.map { a ->
            val ts = Store.tracks.values.filter { it.handle == a.handle && it.visible }
            val since = ts.minOfOrNull { it.createdAt } ?: t
            obj("handle" to a.handle, "name" to a.name, "avatar" to a.avatar, "new" to (t - since < NEW_DAYS * 86400),
                "genres" to jarr(ts.map { it.genre }.filter { it.isNotEmpty() }.distinct()), "tracks" to ts.size,
                "plays" to ts.sumOf { Store.count("play", it.id) }, "votes" to ts.sumOf { it.votes.size }, "since" to since)
        }
        val key = q.q("sort") ?: "plays"
        val sorted = if (key == "new") list.sortedByDescending { it.getDouble("since") } else list.sortedByDescending { it.optInt(key) }
        obj("authors" to jarr(sorted), "sorts" to jarr(SORTS.map { obj("key" to it.first, "label" to it.second) }), "new_days" to NEW_DAYS)
    }
    r.post("/api/feedback") { q ->
        val u = q.needUser()
        val text = q.json.s("body").ifEmpty { q.json.s("message") }.trim()
        if (text.length < 5) throw HttpError(400, "Напишите чуть подробнее")
        feedback += JSONObject(q.json.toString()).put("uid", u.id).put("at", now()); null
    }

    r.get("/api/dvizh") { q -> dvizh(q.user) }

    r.get("/api/app/version") { _ ->
        obj("code" to AppBuild.CODE, "name" to AppBuild.NAME,
            "notes" to jarr(listOf("Движ: видно, кто что слушает", "Обновление прямо в приложении")),
            "apk" to "/app/dravitix-${AppBuild.NAME}.apk", "url" to "https://app.example/app", "size" to AppBuild.apk.size)
    }
    r.get("/app/dravitix-{name}.apk") { q ->
        if (q.params["name"] != AppBuild.NAME) throw HttpError(404, "Не найдено")
        Reply(AppBuild.apk, "application/vnd.android.package-archive")
    }
}
