package ru.dravitix.app.net

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONObject

/** Константы доменного слоя: база API, карты тональностей/темпов, отрисовка ключа/BPM, парсинг полей JSON. */

const val BASE = "https://app.example"

/**
 * Index lookup table for keyIdx; the other four lists must keep the same twelve-pitch order.
 */
private val KEY_SH = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
private val KEY_MAJ = listOf("C", "D♭", "D", "E♭", "E", "F", "F#", "G", "A♭", "A", "B♭", "B")
private val KEY_MIN = listOf("C", "C#", "D", "E♭", "E", "F", "F#", "G", "G#", "A", "B♭", "B")
private val KEY_RU_MAJ = listOf("до","ре-бемоль","ре","ми-бемоль","ми","фа","фа-диез","соль",
    "ля-бемоль","ля","си-бемоль","си")
private val KEY_RU_MIN = listOf("до","до-диез","ре","ми-бемоль","ми","фа","фа-диез","соль",
    "соль-диез","ля","си-бемоль","си")

/** Темпы (диапазоны BPM): slow 0-90, mid 90-120, fast 120-150, vfast 150+. */
val TEMPOS = listOf(
    Triple("slow", "Медленный", 0.0 to 90.0),
    Triple("mid", "Средний", 90.0 to 120.0),
    Triple("fast", "Быстрый", 120.0 to 150.0),
    Triple("vfast", "Очень быстрый", 150.0 to 1e9),
)

internal val STYLE_DROP = Regex(
    "^\\s*(title|prompt|lyrics|other\\s+requirements?|exclude\\s+styles?|negative\\s+tags?|weirdness|instrumental)\\s*:",
    RegexOption.IGNORE_CASE,
)
internal val STYLE_KEEP = Regex(
    "^\\s*(song\\s+style|style|styles|genre|tags?)\\s*:\\s*",
    RegexOption.IGNORE_CASE,
)

/**
 * Missing or JSON-null keys give an empty string, not the text "null".
 */
fun JSONObject.str(k: String) = if (isNull(k)) "" else optString(k)

/** Относительный путь (/...) в полный URL; пусто → null. */
fun abs(u: String?): String? = if (u.isNullOrBlank()) null else if (u.startsWith("/")) BASE + u else u

private fun keyIdx(k: String?): Pair<Int, Boolean>? {
    if (k.isNullOrBlank()) return null
    // A trailing m marks minor: "C#m" gives index 1, minor; unknown names give null.
    val minor = k.endsWith("m")
    val i = KEY_SH.indexOf(if (minor) k.dropLast(1) else k)
    return if (i < 0) null else i to minor
}

/** Тональность короткими латинскими (E♭m, A♭). */
fun keyShort(k: String?): String = keyIdx(k)?.let { (i, m) -> if (m) KEY_MIN[i] + "m" else KEY_MAJ[i] } ?: ""
/** Тональность по-русски (до-диез минор). */
fun keyRu(k: String?): String = keyIdx(k)?.let { (i, m) -> if (m) KEY_RU_MIN[i] + " минор" else KEY_RU_MAJ[i] + " мажор" } ?: ""
/** BPM близок к ref с точностью ±4% (×1, ×0.5 или ×2). */
fun bpmNear(b: Double?, ref: Int): Boolean = bpmFactor(b, ref) != 0.0
/** Множитель для b, при котором он становится ref (1/0.5/2, ±4%), иначе 0.
 *  Напр. BPM 45 при ref 90 → 2, BPM 180 при ref 90 → 0.5. */
fun bpmFactor(b: Double?, ref: Int): Double {
    if (b == null || ref <= 0) return 0.0
    // With ref 120, BPM 62 gives 62*2/120 ≈ 1.033, within 4%, so 2.
    return listOf(1.0, 0.5, 2.0).firstOrNull { kotlin.math.abs(b * it / ref - 1) <= 0.04 } ?: 0.0
}

/** Подпись темпа+ключа с множителем к ref: без ref, при том же темпе или без совпадения — tempoLabel, иначе "BPM · множитель ≈ эффективный · ключ". */
fun Track.tempoLabelFor(ref: Int?): String {
    val f = if (ref == null) 1.0 else bpmFactor(bpm, ref)
    if (bpm == null || f == 1.0 || f == 0.0) return tempoLabel
    // One decimal place: BPM 61.3 at ×2 gives 122.6, shown as "122,6"; 122.0 shows as "122".
    val eff = Math.round(bpm * f * 10) / 10.0
    val bpmTxt = if (eff % 1.0 == 0.0) eff.toLong().toString() else eff.toString().replace('.', ',')
    val k = keyShort(mkey)
    return "${Math.round(bpm)} BPM · ${if (f < 1) "вдвое ≈ " else "×2 ≈ "}$bpmTxt" + if (k.isEmpty()) "" else " · $k"
}

/** Категория темпа по BPM (slow/mid/fast/vfast). */
fun tempoOf(b: Double?): String? {
    if (b == null) return null
    // Ranges are half-open, so 90 is mid; negative BPM matches none and gives null.
    return TEMPOS.firstOrNull { b >= it.third.first && b < it.third.second }?.first
}

fun displayName(ctx: Context, uri: Uri): String {
    val name = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()
    // A failed query or empty cursor falls back to the last path segment, then "file".
    return name ?: uri.lastPathSegment ?: "file"
}
