// The site's stand-in (stubs/site): the OfflineClip area's endpoints.
package site

fun offlineClipRoutes(r: Router) {
    // body {ids}: ok while the track is still up (not withdrawn) and its author allows offline;
    // audio_url is the file the site plays now (an uploaded file replaces the generated one)
    r.post("/api/offline/check") { q ->
        val ids = q.json.optJSONArray("ids") ?: throw HttpError(400, "Нет ids")
        obj("tracks" to jarr((0 until ids.length()).map { i ->
            val t = Store.tracks[ids.optInt(i)]
            val ok = t != null && t.offline && t.hidden == 0
            obj("id" to ids.optInt(i), "ok" to ok, "audio_url" to t?.let { Store.trackJson(it, q.user).s("source_url") })
        }))
    }
    // body {tid, fmt, scene, len, lyrics, mobile, mime, src, ev}: ev = start | done, counted on the
    // track as clip_start / clip_done
    r.post("/api/clip/ev") { q ->
        val t = Store.track(q.json.optInt("tid"))
        val ev = q.json.s("ev")
        if (ev != "start" && ev != "done") throw HttpError(400, "Неизвестное событие")
        Store.events += Event("clip_$ev", t.id, q.user?.id ?: 0)
        t.extra.put("clip_$ev", t.extra.optInt("clip_$ev") + 1); null
    }
}
