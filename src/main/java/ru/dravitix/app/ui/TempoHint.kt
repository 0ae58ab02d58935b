/*
 * Compares the tempo and key requested in a track's Suno style text with the measured values, then
 * shows the result as badges, an explanatory paragraph and a tinted card. tempoCheck parses the
 * style with two regexes and keeps a tempo or key only when exactly one distinct value is found.
 * It grades each value against the track's bpm and mkey into a status string held in a TkPart.
 * tempoBadges and tempoText both branch on those status strings, so "ok", "near", "oct" and "rel"
 * must stay in step across all three functions.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.keyRu
import ru.dravitix.app.net.keyShort

// Сверка заказанного в Suno (по тексту стиля) с измеренным темпом/ладом.
// Берутся только одиночные значения; темп сверяется и с ½/2, лад через Camelot.

val TkOk = Color(0xFF4ADE80)   // совпало — зелёный
val TkOct = Color(0xFFFCD34D)  // ½/2 или относительный лад — жёлтый
val TkOff = Color(0xFFFDBA74)  // не совпало — оранжевый

/**
 * Canonical sharp spelling of notes. The index (C=0 to B=11) feeds the Camelot formula, so the
 * list must stay in chromatic order.
 */
private val TK_SH = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
/**
 * Maps flat and Unicode accidentals to the sharp spelling. A root found neither here nor in TK_SH,
 * such as Cb or E#, is dropped by tempoCheck.
 */
private val TK_FLAT = mapOf(
    "Db" to "C#", "Eb" to "D#", "Gb" to "F#", "Ab" to "G#", "Bb" to "A#",
    "D♭" to "C#", "E♭" to "D#", "G♭" to "F#", "A♭" to "G#", "B♭" to "A#",
    "C♯" to "C#", "D♯" to "D#", "F♯" to "F#", "G♯" to "G#", "A♯" to "A#",
)
/**
 * Accepts both "120 bpm" and "bpm: 120". Only one of the two groups matches, so the other comes
 * back empty.
 */
private val RX_BPM = Regex("(\\d{2,3})\\s*bpm|bpm\\s*[:\\-]?\\s*(\\d{2,3})", RegexOption.IGNORE_CASE)
/**
 * Needs an explicit major or minor word, so a bare root like "in C" is not picked up. A lowercase
 * b after the root is read as a flat.
 */
private val RX_KEY = Regex("\\b([A-G])[\\s-]*([#b♯♭])?[\\s-]*([Mm]inor|[Mm]ajor|[Mm]in|[Mm]aj)\\b")

// Camelot: номер 1..12 и признак минора; одинаковый номер у минора и мажора = относительные лады.
private fun camelot(k: String): Pair<Int, Boolean>? {
    val m = k.endsWith("m"); val sh = if (m) k.dropLast(1) else k
    val i = TK_SH.indexOf(sh); if (i < 0) return null
    // Worked example: C major is i=0, giving (0+7)%12+1=8. A minor is i=9, giving (63+4)%12+1=8.
    // Both land on 8 and count as relative keys.
    return ((i * 7 + if (m) 4 else 7) % 12 + 1) to m
}

fun tempoCheck(t: Track): TkCheck? {
    val st = t.style
    // Takes whichever group matched and keeps only tempos from 40 to 250. Collecting into a set
    // lets the same number written twice still count as one value.
    val bpmS = RX_BPM.findAll(st).mapNotNull { it.groupValues[1].ifEmpty { it.groupValues[2] }.toIntOrNull() }
        .filter { it in 40..250 }.toSet()
    val keyS = RX_KEY.findAll(st).mapNotNull { m ->
        val root = m.groupValues[1] + m.groupValues[2]
        val r = TK_FLAT[root] ?: root
        // Appends m for minor so the result matches the form camelot expects, for example "Eb
        // minor" becomes D#m.
        if (r !in TK_SH) null else r + (if (m.groupValues[3].lowercase().startsWith("min")) "m" else "")
    }.toSet()
    // Two different tempos or keys in the style are treated as ambiguous, and that part is
    // skipped.
    val bpmO = if (bpmS.size == 1) bpmS.first() else null
    val keyO = if (keyS.size == 1) keyS.first() else null

    var b: TkPart? = null
    val mb = t.bpm
    if (bpmO != null && mb != null) {
        val r = mb / bpmO
        val dev = abs(r - 1)
        // Distance from the doubled or halved tempo, used to detect a half-time or double-time
        // reading.
        val half = minOf(abs(2.0 * mb / bpmO - 1), abs(mb / 2.0 / bpmO - 1))
        // Order matters: within 4% is ok, within 8% is near, and only then the octave check runs.
        // With 140 ordered: 145 gives dev 0.036 (ok), 150 gives 0.071 (near), 70 gives dev 0.5 but
        // half 0 (oct), and 100 is off.
        b = TkPart(bpmO.toString(), Math.round(mb).toString(),
            if (dev <= 0.04) "ok" else if (dev <= 0.08) "near" else if (half <= 0.04) "oct" else "off")
    }
    var k: TkPart? = null
    val mk = t.mkey
    if (keyO != null && mk != null) {
        val c1 = camelot(keyO); val c2 = camelot(mk)
        k = TkPart(keyO, mk, when {
            // Plain string equality, so the measured key must use the same sharp-plus-m spelling
            // to count as a match.
            keyO == mk -> "ok"
            // If either key cannot be mapped, camelot returns null and the result falls through to
            // off.
            c1 != null && c2 != null && c1.first == c2.first -> "rel" // тот же номер Camelot, другой лад
            else -> "off"
        })
    }
    // Returning null lets TempoCard hide entirely when the style names no single tempo or key, or
    // when nothing was measured.
    if (b == null && k == null) return null
    return TkCheck(b, k)
}

/** 0-2 пилюли со цветом состояния: (текст, цвет). */
fun tempoBadges(c: TkCheck): List<Pair<String, Color>> {
    val out = ArrayList<Pair<String, Color>>()
    // near shares the green of ok, so only oct and off change the card's colour.
    c.bpm?.let { b ->
        out += when (b.st) {
            "ok" -> "${b.ordered} BPM ✓" to TkOk
            "near" -> "${b.ordered} ≈ ${b.measured} BPM" to TkOk
            "oct" -> "${b.ordered} → ${b.measured} BPM" to TkOct
            else -> "${b.ordered} → ${b.measured} BPM" to TkOff
        }
    }
    c.key?.let { k ->
        out += when (k.st) {
            "ok" -> "${keyShort(k.ordered)} ✓" to TkOk
            "rel" -> "${keyShort(k.ordered)} → ${keyShort(k.measured)}" to TkOct
            else -> "${keyShort(k.ordered)} → ${keyShort(k.measured)}" to TkOff
        }
    }
    return out
}

fun tempoText(c: TkCheck): String {
    val s = ArrayList<String>()
    // The oct text chooses slower or faster by parsing both rounded numbers back into integers and
    // comparing them.
    c.bpm?.let { b ->
        s += when (b.st) {
            "ok" -> "Темп как заказали: в стиле ${b.ordered} BPM, по звуку ${b.measured}."
            "near" -> "Темп почти как заказали: в стиле ${b.ordered} BPM, по звуку около ${b.measured} — на слух это тот же темп."
            "oct" -> "В стиле заказано ${b.ordered} BPM, а по звуку ${b.measured} — вдвое " +
                (if (b.measured.toInt() < b.ordered.toInt()) "медленнее" else "быстрее") +
                ". Часто это тот же ритм, просто сильная доля приходит реже или чаще (так звучит, например, трэп), и счёт по звуку тоже может спутать такие темпы. Если хотели другой ход — переделайте песню в Suno."
            else -> "В стиле заказано ${b.ordered} BPM, а по звуку получилось около ${b.measured}. " +
                "Suno заказанный темп держит не всегда: по нашим замерам он совпадает примерно у половины песен. Если темп важен — попробуйте сгенерировать ещё раз."
        }
    }
    c.key?.let { k ->
        s += when (k.st) {
            "ok" -> "Тональность как заказали: ${keyRu(k.ordered)}."
            "rel" -> "Заказана ${keyRu(k.ordered)}, по звуку — ${keyRu(k.measured)}: это родственная тональность на тех же нотах, на слух разница в том, какой аккорд звучит «домом»."
            else -> "Заказана ${keyRu(k.ordered)}, а по звуку — ${keyRu(k.measured)}. Suno тональность из стиля тоже держит не всегда."
        }
    }
    // This disclaimer is appended every time, after whichever parts exist.
    s += "Темп и тональность портал определяет по звуку файла сам — это не оценка песни."
    return s.joinToString(" ")
}

/** Карточка: заказ в Suno vs измерено. Скрыта, если нечего сравнивать. */
@Composable
fun TempoCard(t: Track) {
    // Composes nothing when tempoCheck finds nothing to compare.
    val c = tempoCheck(t) ?: return
    val badges = tempoBadges(c)
    // The card colour follows the worst badge: any orange wins over yellow, and green is used
    // otherwise.
    val accent = when {
        badges.any { it.second == TkOff } -> TkOff
        badges.any { it.second == TkOct } -> TkOct
        else -> TkOk
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            .clip(RoundedCornerShape(14.dp)).background(accent.copy(alpha = 0.10f)).padding(14.dp)
    ) {
        Text(
            "Заказ в Suno и что получилось: " + badges.joinToString(" · ") { it.first },
            color = accent, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
        Text(
            tempoText(c), color = paper, fontSize = 13.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}
