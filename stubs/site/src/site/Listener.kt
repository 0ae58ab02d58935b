// The site's stand-in (stubs/site): the Listener area's endpoints — the listener's block of /api/me
// (through Store.meBlocks), the week summary, the bell (its counters in /api/auth/me, fans' reactions, new
// songs, the site's news) and the audience figures.
package site

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** The site's news («Что сделано»); admins post them. */
object News {
    class Item(val t: String, val at: Double, val text: String = "", val who: String = "", val links: JSONArray = JSONArray())
    val items = ArrayList<Item>()
    init {
        val start = now()
        items += Item("Аудитория портала: кто и сколько слушает — в кабинете", start - 9 * 86400)
        items += Item("Сводка недели: что вы слушали и что нового на портале", start - 5 * 86400)
        items += Item("Плейлисты и «Мне нравится» можно сохранить в телефон", start - 2 * 86400)
    }
}

/**
 * What the bell tells an author about others' doings: each area adds a source giving the user's items
 * (kind, at and the fields of that kind). Here: likes and playlist adds of the user's songs.
 */
object Fans {
    val sources = ArrayList<(User) -> List<JSONObject>>()
    fun all(u: User): List<JSONObject> = sources.flatMap { it(u) }.sortedByDescending { it.optDouble("at") }
}

private val zone: ZoneId = ZoneId.of("Europe/Moscow")
private const val DAY = 86400.0
private fun date(at: Double): LocalDate = Instant.ofEpochMilli((at * 1000).toLong()).atZone(zone).toLocalDate()
private fun monday(at: Double): LocalDate = date(at).with(DayOfWeek.MONDAY)
private fun startOf(d: LocalDate): Double = d.atStartOfDay(zone).toEpochSecond().toDouble()
/** A number the app stored in the account's prefs (a bell mark); none is 0. */
private fun pref(u: User, k: String): Double = u.prefs.optString(k).toDoubleOrNull() ?: 0.0
private fun card(t: Track) = obj("id" to t.id, "title" to t.title, "author" to (Store.authors[t.handle]?.name ?: t.handle),
    "cover" to (t.coverUrl ?: "/media/${t.id}.png"))
private fun isAuthor(u: User) = Store.authors.values.any { it.userId == u.id }

/** Likes given since [since] that still stand (a like taken back and given again counts once, when last given). */
private fun likes(since: Double = 0.0) = Store.events.filter { it.kind == "vote" && it.at >= since }
    .filter { e -> Store.tracks[e.trackId]?.votes?.contains(e.userId) == true }
    .associateBy { it.trackId to it.userId }.values

/** Seconds of listening a play led to: the whole song once completed, 30 s once heard, else a few seconds. */
private fun secs(p: Event): Double {
    val next = Store.events.filter { it.userId == p.userId && it.trackId == p.trackId && it.at >= p.at && it !== p }
    val upTo = next.firstOrNull { it.kind == "play" }?.at ?: Double.MAX_VALUE
    val after = next.filter { it.at < upTo }
    val d = Store.tracks[p.trackId]?.duration ?: 0.0
    return when {
        after.any { it.kind == "complete" } -> d
        after.any { it.kind == "heard" } -> minOf(30.0, d)
        else -> minOf(5.0, d)
    }
}

private fun hours(plays: List<Event>) = plays.sumOf { secs(it) } / 3600

/** A bar row's fields: [w] against the largest of its list. */
private fun bars(rows: List<JSONObject>, key: String) = rows.apply {
    val max = maxOfOrNull { it.optDouble(key) }?.takeIf { it > 0 } ?: 1.0
    forEach { it.put("w", it.optDouble(key) / max) }
}

fun listenerBlock(u: User): JSONObject {
    val mine = Store.events.filter { it.userId == u.id }
    val heard = mine.filter { it.kind == "heard" }.map { it.trackId }.toSet()
    val recent = mine.filter { it.kind == "play" }.asReversed().map { it.trackId }.distinct()
        .mapNotNull { Store.tracks[it] }.filter { it.visible }.take(12)
    // own songs are not waiting to be heard (as in the catalog's «Не слушал»)
    val unheard = Store.tracks.values.filter { it.visible && it.userId != u.id && it.id !in heard }.sortedByDescending { it.createdAt }
    return obj("likes" to Store.tracks.values.count { u.id in it.votes }, "playlists" to Playlists.of(u).size,
        "listened" to heard.size, "completed" to mine.filter { it.kind == "complete" }.map { it.trackId }.toSet().size,
        "recent" to jarr(recent.map(::card)),
        "unheard" to obj("n" to unheard.size, "items" to jarr(unheard.take(8).map(::card))))
}

/** The week's summary comes out on Mondays: its mark is that Monday's date. */
fun weekMark(): String = monday(now()).toString()

fun audience(): JSONObject {
    val t = now()
    val plays = Store.events.filter { it.kind == "play" }
    val firstPlay = plays.filter { it.userId != 0 }.groupBy { it.userId }.mapValues { (_, l) -> l.minOf { it.at } }
    val thisWeek = monday(t)
    val weeks = (7 downTo 0).map { thisWeek.minusWeeks(it.toLong()) }
    var before: Set<Int>? = null
    val weekRows = weeks.map { w ->
        val from = startOf(w); val to = startOf(w.plusWeeks(1))
        val p = plays.filter { it.at >= from && it.at < to }
        val who = p.map { it.userId }.filter { it != 0 }.toSet()
        val prev = before
        before = who
        obj("week" to w.toString(), "listeners" to who.size, "new" to who.count { firstPlay[it]!! >= from },
            "hours" to hours(p), "ret" to prev?.takeIf { it.isNotEmpty() }?.let { pw -> who.count { it in pw } * 100.0 / pw.size })
    }
    val days = (27 downTo 0).map { date(t).minusDays(it.toLong()) }.map { d ->
        val p = plays.filter { date(it.at) == d }
        obj("day" to d.toString(), "hours" to hours(p), "listeners" to p.map { it.userId }.filter { it != 0 }.toSet().size)
    }
    // on air every song plays to its end: completion counts the plays started elsewhere
    val completion = weeks.map { w ->
        val from = startOf(w); val to = startOf(w.plusWeeks(1))
        val e = Store.events.filter { it.at >= from && it.at < to && it.src != "radio" }
        obj("week" to w.toString(), "starts" to e.count { it.kind == "play" }, "done" to e.count { it.kind == "complete" })
    }
    val month = plays.filter { it.at >= t - 28 * DAY }
    val total = hours(month).takeIf { it > 0 } ?: 1.0
    val byUser = month.filter { it.userId != 0 }.groupBy { it.userId }.mapValues { hours(it.value) }.values.sortedDescending()
    val buckets = listOf("1–10", "11–100", "101+").zip(listOf(byUser.take(10), byUser.drop(10).take(90), byUser.drop(100)))
        .filter { it.second.isNotEmpty() }
        .map { (name, hs) -> obj("name" to name, "people_txt" to hs.size.toString(), "hours" to hs.sum(), "pct" to hs.sum() * 100 / total) }
    val authors = Store.authors.values.map { it.userId }.toSet()
    val groups = listOf(
        "Авторы" to month.filter { it.userId in authors },
        "Меломаны" to month.filter { it.userId != 0 && it.userId !in authors },
        "Гости" to month.filter { it.userId == 0 },
    ).map { (name, p) ->
        obj("name" to name, "hours" to hours(p), "pct" to hours(p) * 100 / total,
            "people_txt" to if (name == "Гости") "—" else p.map { it.userId }.toSet().size.toString())
    }
    val srcNames = mapOf("" to "Навигатор и плейлисты", "radio" to "Эфир", "mood" to "МУД", "feed" to "Лента", "scan" to "Сканер")
    val sources = month.groupBy { it.src }.map { (src, p) ->
        obj("name" to (srcNames[src] ?: src), "hours" to hours(p), "people_txt" to p.map { it.userId }.filter { it != 0 }.toSet().size.toString())
    }.sortedByDescending { it.optDouble("hours") }
    val public = Store.tracks.values.filter { it.visible }
    val reachOf = public.associateWith { s -> month.filter { it.trackId == s.id && it.userId != 0 }.map { it.userId }.toSet().size }
    val songs = public.filter { reachOf[it]!! > 0 }.sortedByDescending { reachOf[it] }.take(10).map { s ->
        obj("id" to s.id, "title" to s.title, "handle" to s.handle, "listeners" to reachOf[s], "hours" to hours(month.filter { it.trackId == s.id }))
    }
    val reach = listOf("Никто" to 0..0, "1 человек" to 1..1, "2–5 человек" to 2..5, "6–20 человек" to 6..20, "21 и больше" to 21..Int.MAX_VALUE)
        .map { (name, r) -> obj("name" to name, "songs" to reachOf.values.count { it in r }) }
    return obj("weeks" to jarr(weekRows), "days" to jarr(days), "completion" to jarr(completion),
        "top10_pct" to byUser.take(10).sum() * 100 / total, "buckets" to jarr(bars(buckets, "hours")),
        "groups" to jarr(bars(groups, "hours")), "sources" to jarr(bars(sources, "hours")),
        "songs" to jarr(songs), "public" to public.size, "reach" to jarr(reach))
}

fun listenerRoutes(r: Router) {
    Store.meBlocks += { u, o -> o.put("listener", listenerBlock(u)) }
    // the bell's counters: what came since the user last looked (or hid it)
    Store.meExtras += { u, o ->
        val newsMark = maxOf(pref(u, "news_seen"), pref(u, "news_hidden"))
        val fansMark = maxOf(pref(u, "fans_seen"), pref(u, "fans_hidden"))
        o.put("news", News.items.count { it.at > newsMark }).put("news_off", u.prefs.optString("news_off") == "1")
            .put("news_hidden", u.prefs.optString("news_hidden"))
            .put("fans", Fans.all(u).count { it.optDouble("at") > fansMark }).put("fans_hidden", u.prefs.optString("fans_hidden"))
            .put("week", weekMark()).put("week_seen", u.prefs.optString("week_seen"))
    }
    Fans.sources += { u ->
        val mine = Store.tracks.values.filter { it.userId == u.id }.associateBy { it.id }
        val liked = likes().filter { it.trackId in mine && it.userId != u.id }.map { e ->
            val who = Store.users[e.userId]
            obj("kind" to "like", "title" to mine[e.trackId]!!.title, "tid" to e.trackId, "name" to who?.name, "avatar" to who?.avatar, "at" to e.at)
        }
        // a song added to someone's playlist, while it stays there
        val added = Store.events.filter { it.kind == "pladd" && it.trackId in mine && it.userId != u.id }
            .filter { e -> Playlists.all.values.any { it.owner == e.userId && e.trackId in it.tracks } }
            .associateBy { it.trackId to it.userId }.values.map { e ->
                obj("kind" to "playlist", "title" to mine[e.trackId]!!.title, "tid" to e.trackId, "at" to e.at,
                    "n" to Playlists.all.values.count { it.owner != u.id && e.trackId in it.tracks })
            }
        liked + added
    }

    // the last seven days: the user's listening, the portal's, and an author's songs
    r.get("/api/me/week") { q ->
        val u = q.needUser(); val since = now() - 7 * DAY
        val ev = Store.events.filter { it.at >= since }
        val mine = ev.filter { it.userId == u.id }
        val plays = ev.filter { it.kind == "play" }
        val fresh = Store.tracks.values.filter { it.visible && it.createdAt >= since }.sortedByDescending { it.createdAt }
        val firstTrack = Store.tracks.values.groupBy { it.handle }.mapValues { (_, l) -> l.minOf { it.createdAt } }
        val top = Store.tracks.values.filter { it.visible }.map { it to plays.count { p -> p.trackId == it.id } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(10).map { it.first }
        val o = obj("week" to weekMark(),
            "me" to obj("heard" to mine.filter { it.kind == "heard" }.map { it.trackId }.toSet().size,
                "completed" to mine.filter { it.kind == "complete" }.map { it.trackId }.toSet().size,
                "likes" to likes(since).count { it.userId == u.id }),
            "portal" to obj("plays" to plays.size, "listeners" to plays.map { it.userId }.filter { it != 0 }.toSet().size,
                "new_tracks" to fresh.size, "new_authors" to firstTrack.count { it.value >= since },
                "top" to jarr(top.map(::card)), "fresh" to jarr(fresh.take(10).map(::card))))
        if (isAuthor(u)) {
            val own = Store.tracks.values.filter { it.userId == u.id }.map { it.id }.toSet()
            val p = plays.filter { it.trackId in own }
            val best = p.groupBy { it.trackId }.maxByOrNull { it.value.size }
            o.put("author", obj("week" to weekMark(), "plays" to p.size,
                "listeners" to p.map { it.userId }.filter { it != 0 && it != u.id }.toSet().size,
                "likes" to likes(since).count { it.trackId in own && it.userId != u.id },
                "hours" to hours(p), "top" to best?.let { (id, l) -> card(Store.track(id)).put("plays", l.size) }))
        }
        o
    }

    r.get("/api/me/fans") { q ->
        val u = q.needUser(); val seen = pref(u, "fans_seen")
        val items = Fans.all(u).take(50).onEach { it.put("new", it.optDouble("at") > seen) }
        val o = obj("items" to jarr(items))
        items.maxOfOrNull { it.optDouble("at") }?.let { o.put("latest", it) }
        o
    }

    // songs of others that came out since the user last looked (the last week for a first look)
    r.get("/api/me/new-songs") { q ->
        val u = q.needUser()
        val songs = Store.tracks.values.filter { it.visible && it.userId != u.id }
        val seen = u.prefs.optString("songs_seen").toDoubleOrNull() ?: (now() - 7 * DAY)
        val o = obj("n" to songs.count { it.createdAt > seen })
        songs.maxOfOrNull { it.createdAt }?.let { o.put("latest", it) }
        o
    }

    r.get("/api/news") { q ->
        val fmt = DateTimeFormatter.ofPattern("d MMMM", Locale("ru"))
        val items = News.items.sortedByDescending { it.at }.take(q.qi("limit", 20))
        val o = obj("items" to jarr(items.map { obj("t" to it.t, "d" to date(it.at).format(fmt), "at" to it.at,
            // «Что сделано» (community): the id, the day and its label, the title
            "id" to "n${it.at.toLong()}", "day" to date(it.at).toString(), "date" to date(it.at).format(fmt), "title" to it.t) }))
        // and the news' text, for whom it is and its links
        items.forEachIndexed { i, n -> o.getJSONArray("items").getJSONObject(i).put("text", n.text).put("who", n.who).put("links", n.links) }
        News.items.maxOfOrNull { it.at }?.let { o.put("latest", it) }
        o
    }
    r.post("/api/news") { q ->
        if (!q.needUser().admin) throw HttpError(403, "Новости пишут администраторы")
        val t = q.json.s("t").trim().ifEmpty { throw HttpError(400, "Пустая новость") }
        News.items += News.Item(t, now(), q.json.optString("text"), q.json.optString("who"), q.json.optJSONArray("links") ?: JSONArray()); null
    }

    r.get("/api/audience") { _ -> audience() }
}
