/*
 * Holds one track's data read from a JSON object and derives display text from it. The companion's
 * from reads each field, falling back across alternative keys and turning NaN numbers into null.
 * tempoLabel and styleTags are recomputed on every access from bpm, mkey and style.
 */
package ru.dravitix.app.net

import org.json.JSONObject

/**
 * Every field after voted has a default, so the first twelve arguments are enough to build a
 * Track.
 */
data class Track(
    val id: Int,
    val title: String,
    val author: String,
    val handle: String,
    val cover: String?,
    val src: String?,
    val duration: Double,
    val hookS: Double?,
    val genre: String,
    val subgenre: String,
    val votes: Int,
    val voted: Boolean,
    val style: String = "",
    val album: String = "",
    val albumPos: Int? = null,
    val plays: Int = 0,
    val completions: Int = 0,
    val userId: Int = 0,
    val authorAvatar: String? = null,
    val explicit: Boolean = false,
    val isMix: Boolean = false,
    val createdAt: Double = 0.0,
    val ownFile: Boolean = false,
    val unlisted: Boolean = false,
    val loudness: Double? = null,
    val bpm: Double? = null,
    val mkey: String? = null,
) {
    // BPM + тональность одной строкой.
    // Пусто, когда BPM нет.
    val tempoLabel: String get() = bpm?.let { b ->
        val k = keyShort(mkey)
        "${Math.round(b)} BPM" + if (k.isEmpty()) "" else " · $k"
    }.orEmpty()

    // Теги стиля: style делится по переносам строк (настоящим или литеральным «\n»),
    // затем по запятым. Фрагменты, совпавшие со STYLE_DROP, выбрасываются целиком,
    // из остальных вырезается STYLE_KEEP. Повторы убираются без учёта регистра.
    val styleTags: List<String> get() {
        // Splits on one to four literal backslashes followed by n or r, or on runs of real CR/LF
        // characters; "rock\npop, jazz" gives "rock" and "pop, jazz", and the comma split then
        // yields rock, pop, jazz.
        val raw = style.split(Regex("\\\\{1,4}[nr]|[\\r\\n]+")).flatMap { part ->
            val t = part.trim()
            if (t.isEmpty() || STYLE_DROP.containsMatchIn(t)) emptyList()
            else STYLE_KEEP.replace(t, "")
                .split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }
        // Осталась строка-фраза (не короткий список) — это не стили.
        if (raw.any { it.length > 40 }) return emptyList()
        // add returns false for a lowercase form already seen, so the first spelling wins: "Rock,
        // rock, Pop" gives Rock, Pop.
        val seen = HashSet<String>()
        return raw.filter { seen.add(it.lowercase()) }
    }

    companion object {
        /**
         * getInt throws JSONException when id is missing, while the opt* reads fall back to
         * defaults. A missing hook_s, loudness or bpm comes back as NaN and is stored as null. A
         * bpm of zero or less is also null, which leaves tempoLabel empty. albumPos is null when
         * album_pos is absent or JSON null.
         */
        fun from(o: JSONObject) = Track(
            id = o.getInt("id"),
            title = o.str("title"),
            author = o.str("author_name").ifBlank { o.str("author") }
                .ifBlank { o.str("handle").removePrefix("@") },
            handle = o.str("handle"),
            cover = o.str("cover_url").abs(),
            src = o.str("source_url").ifBlank { o.str("src") }.abs(),
            duration = o.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it },
            hookS = o.optDouble("hook_s").let { if (it.isNaN()) null else it },
            genre = o.str("genre"),
            subgenre = o.str("subgenre"),
            votes = o.optInt("votes"),
            voted = o.optBoolean("voted"),
            style = o.str("style"),
            album = o.str("album"),
            albumPos = if (o.isNull("album_pos")) null else o.optInt("album_pos"),
            plays = o.optInt("plays"),
            completions = o.optInt("completions"),
            userId = o.optInt("user_id"),
            authorAvatar = o.str("author_avatar").abs(),
            explicit = o.optBoolean("explicit"),
            isMix = o.optBoolean("is_mix"),
            createdAt = o.optDouble("created_at", 0.0),
            ownFile = o.str("source") == "file",
            unlisted = o.optBoolean("unlisted") || o.optInt("hidden") != 0,
            loudness = o.optDouble("loudness").let { if (it.isNaN()) null else it },
            bpm = o.optDouble("bpm").let { if (it.isNaN() || it <= 0.0) null else it },
            mkey = o.str("mkey").ifBlank { null },
        )
    }
}
