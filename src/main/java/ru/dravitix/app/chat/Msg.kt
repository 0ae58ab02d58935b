/*
 * Holds one chat message and builds it from a JSONObject. The nested image, track, reply and poll
 * objects become Img, MsgTrack, Quote and Poll only when present, otherwise null.
 */
package ru.dravitix.app.chat

import org.json.JSONObject
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

/** Сообщение чата. */
data class Msg(
    val id: Int,
    val kind: String,
    val body: String,
    val at: Double,
    val day: String,
    val author: String,
    val avatar: String?,
    val mine: Boolean,
    val uid: Int,
    val handle: String? = null,
    val edited: Boolean,
    /** Адресовано мне. */
    val toMe: Boolean,
    val likes: Int,
    val dislikes: Int,
    val my: Int,
    val image: Img?,
    val track: MsgTrack?,
    val reply: Quote?,
    val poll: Poll? = null,
    val pollOf: Int? = null,
) {
    companion object {
        /**
         * Only the top-level id is required, because getInt throws JSONException without it. Other
         * fields fall back: a missing created_at gives NaN, and a missing, null or zero poll_of
         * gives a null pollOf.
         */
        fun from(o: JSONObject) = Msg(
            id = o.getInt("id"),
            kind = str(o, "kind"),
            body = str(o, "body"),
            at = o.optDouble("created_at"),
            day = str(o, "day"),
            author = str(o, "author").ifBlank { "Слушатель" },
            avatar = abs(str(o, "avatar")),
            mine = o.optBoolean("mine"),
            uid = o.optInt("uid"),
            handle = str(o, "handle").ifBlank { null },
            edited = o.optBoolean("edited"),
            toMe = o.optBoolean("to_me"),
            likes = o.optInt("likes"),
            dislikes = o.optInt("dislikes"),
            my = o.optInt("my"),
            image = o.optJSONObject("image")?.let {
                // A missing w or h becomes 1. The !! throws if abs returns null for the url.
                Img(abs(str(it, "url"))!!, it.optInt("w", 1), it.optInt("h", 1))
            },
            track = o.optJSONObject("track")?.let {
                // The track id goes through getInt, so a track without an id throws.
                MsgTrack(it.getInt("id"), str(it, "title"), str(it, "author"), abs(str(it, "cover")))
            },
            reply = o.optJSONObject("reply")?.let {
                // A reply id that is missing becomes 0.
                Quote(it.optInt("id"), str(it, "author"), str(it, "body"))
            },
            poll = o.optJSONObject("poll")?.let { Poll.from(it) },
            pollOf = if (o.isNull("poll_of")) null else o.optInt("poll_of").takeIf { it > 0 },
        )
    }
}
