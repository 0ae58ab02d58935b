/*
 * Renders the header block of one event from a JSON object: title, cover, a stage-dependent
 * headline value with caption, stage and draft markers, a deadline line, an optional prize panel,
 * a song count and an idea credit. The instance holds the JSON, a stage string, the current time
 * and the row objects, and `invoke` is the composable entry point, so callers construct it and
 * call it like a function during composition. The stage string picks both the headline/caption
 * pair and the deadline line, and stages it does not recognise fall into the `else` branches.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.net.str

internal class EventItemContent(
    private val d: JSONObject,
    private val stage: String,
    private val now: Double,
    private val rows: List<JSONObject>,
) {
    @Composable
    operator fun invoke() {
            // `invoke` has no container of its own, so these siblings are placed by whatever
            // layout the caller wraps around the call.
            Text(str(d, "title"), color = paper, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                 fontFamily = unbounded, lineHeight = 30.sp)
            Spacer(Modifier.size(12.dp))
            // Обложка
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp),
                contentAlignment = Alignment.TopStart
            ) { EvCover(str(d, "cover"), null, big = true) }
            // Дата в переливающемся спектре
            val (num, cap) = when (stage) {
                "submit" -> leftTxt(d.optDouble("submit_until"), now) to "до конца приёма песен"
                "vote"   -> leftTxt(d.optDouble("vote_until"), now)   to "до конца голосования"
                "soon"   -> fmtDt(d.optDouble("submit_from"))         to "приём песен откроется"
                else     -> "Итоги" to ""
            }
            Column(
                Modifier
                    .padding(top = 14.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    StageChip(stage)
                    // `optBoolean` yields false when "published" is absent, so an event without
                    // that key is marked as a draft.
                    if (!d.optBoolean("published"))
                        Text("ЧЕРНОВИК", Modifier
                            .border(1.dp, haze2, RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                             color = haze, fontSize = 11.sp, fontFamily = mono)
                }
                // For "done" or any unrecognised stage the caption is empty, so only the headline
                // "Итоги" is shown, with no caption line above it.
                if (cap.isNotBlank()) Text(cap.uppercase(), Modifier.padding(top = 10.dp),
                    color = Gold, fontSize = 11.sp, fontFamily = mono, letterSpacing = 1.5.sp)
                // The brush in the style paints the headline with the `EvSpectrum` gradient rather
                // than a flat colour.
                Text(num, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                     fontFamily = unbounded, textAlign = TextAlign.Center,
                     style = TextStyle(brush = EvSpectrum))
                // Only "vote" and "done" get a single date; "submit", "soon" and anything else
                // show both the submission and voting deadlines joined by a dot.
                val line = when (stage) {
                    "vote" -> "Голосование до ${fmtDt(d.optDouble("vote_until"))}"
                    "done" -> "Завершён ${fmtDt(d.optDouble("vote_until"))}"
                    else -> "Приём до ${fmtDt(d.optDouble("submit_until"))} · "+
                            "голосование до ${fmtDt(d.optDouble("vote_until"))}"
                }
                Text(line, Modifier.padding(top = 4.dp), color = haze, fontSize = 13.sp,
                     textAlign = TextAlign.Center)
                // Приз авторам призовых мест
                val prize = d.optInt("prize_places")
                // `optInt` returns 0 for a missing key, and zero or negative values hide the prize
                // panel entirely.
                if (prize > 0) {
                    Column(
                        Modifier
                            .padding(top = 12.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Gold.copy(alpha = .08f))
                            .border(1.dp, Gold.copy(alpha = .4f),
                                    RoundedCornerShape(14.dp))
                            .padding(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // With `prize` = 3 the text reads "…на местах 1–3"; exactly 1 switches to
                        // the singular wording.
                        val who = if (prize == 1) "автору песни на 1-м месте"
                                  else "авторам песен на местах 1–$prize"
                        Text("🏆 Приз $who: три броска монетки в день целую неделю",
                             color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("Каждый орёл ставит песню в гарантированный эфир радио на 7 дней.",
                             Modifier.padding(top = 3.dp), color = haze, fontSize = 12.sp)
                    }
                }
                // No song count is shown before submissions open.
                if (stage != "soon") {
                    // Rows whose "gone" flag is true are excluded; a row without the key counts as
                    // present.
                    val n = rows.count { !it.optBoolean("gone") }
                    // `plural` receives the count with three noun forms, so the Russian ending
                    // follows `n`.
                    Text(plural(n, "песня", "песни", "песен") + " в ивенте",
                         Modifier.padding(top = 10.dp), color = haze, fontSize = 13.sp, fontFamily = mono)
                }
                // The credit appears only when "idea_by" is non-blank; `str` is read again for the
                // text itself.
                if (str(d, "idea_by").isNotBlank())
                    Text("💡 Идея ивента: ${str(d, "idea_by")}",
                         Modifier.padding(top = 4.dp), color = haze, fontSize = 13.sp)
            }
    }

}
