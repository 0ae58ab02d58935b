/*
 * Turns mastering metrics from a JSON object into Russian-language warnings and shows them in one
 * card. masterIssues reads five numeric keys and compares each against a fixed threshold. It adds
 * one MasterIssue for each failed check, in a fixed order. MasterCard calls it on each composition
 * and draws nothing when the list is empty.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import org.json.JSONObject

/**
 * Gives null for a missing or JSON-null key, and also for a value that optDouble cannot read as a
 * number, since that comes back as NaN.
 */
private fun JSONObject.num(k: String): Double? =
    if (this.isNull(k)) null else this.optDouble(k).takeIf { !it.isNaN() }
/**
 * Uses the Russian locale, so the decimal separator is a comma: 0.347.dec(2) gives "0,35".
 */
private fun Double.dec(d: Int) = "%.${d}f".format(Locale("ru"), this)
/**
 * Only positive values get "+". Negatives keep the format's minus and zero gets no sign: 0.4 gives
 * "+0,4".
 */
private fun Double.db() = (if (this > 0) "+" else "") + this.dec(1)
/**
 * Truncates seconds to m:ss: 125.7 gives 2 minutes and 5 seconds, shown as "2:05".
 */
private fun Double.mmss() = "${(this / 60).toInt()}:${"%02d".format((this % 60).toInt())}"
private const val MS_TP = 0.2      // dBTP — выше значит клиппинг при MP3
private const val MS_CORR = 0.20   // ниже значит каналы сильно расходятся
private const val MS_LOSS = 2.0    // dB — столько теряется в моно
private const val MS_BASS = 0.50   // корреляция баса в L/R; ниже — фаза
private const val MS_MOM = -0.40   // момент с противофазой
/**
 * Returns an empty list for null input. Comparisons are strict, so tp of exactly 0.2 is not
 * flagged. The mono check fires on either low corr or high loss, and shows "—" for whichever is
 * missing. The phase-moment check needs both worst and worst_at.
 */
fun masterIssues(m: JSONObject?): List<MasterIssue> {
    if (m == null) return emptyList()
    val tp = m.num("tp"); val corr = m.num("corr"); val loss = m.num("loss")
    val bass = m.num("bass"); val worst = m.num("worst"); val worstAt = m.num("worst_at")
    // Check order here sets the badge order in the card's heading.
    val out = mutableListOf<MasterIssue>()
    // 1. Peaks above zero / clipping
    if (tp != null && tp > MS_TP) out.add(MasterIssue(
        "Пики ${tp.db()} dB",
        "Пики выше нуля: true peak ${tp.db()} dBTP. При сжатии в MP3 и на части телефонов самые громкие места начинают хрипеть. " +
        "Что сделать: сделайте песню тише на 1–2 dB или поставьте в конце лимитер с потолком −1 dBTP (режим true peak) и загрузите файл заново."))
    // 2. Stereo collapses in mono
    if ((corr != null && corr < MS_CORR) || (loss != null && loss > MS_LOSS)) out.add(MasterIssue(
        "Моно",
        "Каналы сильно расходятся (корреляция ${corr?.dec(2) ?: "—"}): при сведении в моно — динамик телефона, колонка, моно-Bluetooth — песня теряет ${loss?.dec(1) ?: "—"} dB, и часть звука может пропасть. " +
        "Послушайте её в моно; если пропадает вокал или инструменты — сузьте стерео (stereo width) на мастере."))
    // 3. Bass out of phase → hollow mono bass
    if (bass != null && bass < MS_BASS) out.add(MasterIssue(
        "Бас в моно",
        "Бас в левом и правом канале расходится по фазе (корреляция ${bass.dec(2)}): в моно низ станет тише или пропадает. " +
        "Бас лучше держать в центре — моно ниже 120–150 Гц."))
    // 4. Specific moment out of phase
    if (worst != null && worstAt != null && worst < MS_MOM) out.add(MasterIssue(
        "Фаза ${worstAt.mmss()}",
        "Около ${worstAt.mmss()} каналы звучат в противофазе (корреляция ${worst.dec(2)}): в моно этот момент провалится. " +
        "Послушайте это место в моно."))
    return out
}
/* Master hint: flags a technical issue only when the metric is unfavorable; otherwise silent. */
@Composable
fun MasterCard(master: JSONObject?) {
    // Recomputed from the JSON on every recomposition.
    val issues = masterIssues(master)
    // Returning before Column means a clean master leaves no empty box or padding.
    if (issues.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp)
            .clip(RoundedCornerShape(14.dp)).background(tkOff.copy(alpha = 0.1f)).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Two issues give a heading like "Проверка звука: ⚠ Моно · ⚠ Бас в моно".
        Text("Проверка звука: " + issues.joinToString(" · ") { "⚠ " + it.badge },
            color = tkOff, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // All issue texts are joined into one paragraph, followed by a fixed disclaimer.
        Text(issues.joinToString(" ") { it.text } +
            " Это подсказка по звуку файла, а не оценка песни.",
            color = paper, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
