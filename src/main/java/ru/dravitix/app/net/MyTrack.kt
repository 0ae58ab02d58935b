package ru.dravitix.app.net

import java.util.Locale

import org.json.JSONObject

/**
 * Свой трек — разобранный трек плюс исходный JSON,
 * из которого читаются дополнительные поля.
 */
data class MyTrack(val t: Track, val j: JSONObject) {
    /**
     * Only the sources file and cloud count as having a file.
     */
    val hasFile: Boolean get() = str(j, "source") in setOf("file", "cloud")
    val unlisted: Boolean get() = j.optBoolean("unlisted")
    // Заблокирован: ключ hidden = 2.
    val blocked: Boolean get() = j.optInt("hidden") == 2

    /** Время релиза; null, если не задано. */
    val releaseAt: Double? get() = j.optDouble("release_at").takeIf { !it.isNaN() && it > 0 }

    /** До какого времени действует радио; null, если не задано. */
    val radioUntil: Double? get() = j.optDouble("radio_until").takeIf { !it.isNaN() && it > 0 }

    /**
     * Unlike the other flags, a missing offline key counts as true.
     */
    val offline: Boolean get() = j.optBoolean("offline", true)

    val explicit: Boolean get() = j.optBoolean("explicit")

    val sunoOwn: String? get() = str(j, "suno_own")

    val styleByUser: Boolean get() = j.optBoolean("style_by_user")

    /** Своя обложка: флаг cover_own, а без него — путь обложки начинается с /covers/. */
    val coverOwn: Boolean
        get() = if (j.has("cover_own")) j.optBoolean("cover_own")
            else str(j, "cover_url").startsWith("/covers/")

    val hasVocals: Boolean get() = j.optBoolean("has_vocals")

    val abOn: Boolean get() = j.optBoolean("ab_on")

    val hasTimings: Boolean get() = j.optBoolean("has_timings")

    /** Оценка синхронизации текста; null, если её нет. */
    val syncQ: Double? get() = j.optDouble("lyrics_sync_q").takeIf { !it.isNaN() }

    // ── Аналитика ИИ (объект ai) ──
    val aiScore: String? get() = j.optJSONObject("ai")?.let { str(it, "score") }?.takeIf { it.isNotBlank() }
    /**
     * Zero when the ai object or its place key is absent.
     */
    val aiPlace: Int get() = j.optJSONObject("ai")?.optInt("place") ?: 0
    val aiTotal: Int get() = j.optJSONObject("ai")?.optInt("total") ?: 0

    // ── Сводка trv ──
    val trvN: Int get() = j.optJSONObject("trv")?.optInt("n") ?: 0
    /**
     * Locale.US keeps a dot separator whatever the device locale; 3.14 becomes 3.1, and a missing
     * avg gives null.
     */
    val trvAvg: String? get() = j.optJSONObject("trv")?.optDouble("avg")?.takeIf { !it.isNaN() }
        ?.let { "%.1f".format(Locale.US, it) }
}
