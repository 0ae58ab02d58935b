/*
 * Renders the A/B-test screen for one track and runs the test's server actions. The track comes
 * from Author.tracks, and the test status is a JSONObject that a polling effect reads from
 * Author.abStatus(id) into st. The "ab.status" field picks the branch. Any value other than
 * "running" shows the upload offer, plus a past-result note when it is "done". "running" shows the
 * stats table, verdict, owner-view chips, vocal B controls and the final choice. Every server call
 * goes through the local act(), which sets busy, shows a toast and bumps rev so the polling effect
 * restarts at once.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub

/** Доля в процентах; null или NaN — прочерк. */
private fun pct(x: Double?): String =
    if (x == null || x.isNaN()) "—" else "${Math.round(x * 100)}%"

/**
 * A/B-тест трека: состояния «нет теста → сбор → решено» + выбор варианта
 * + новая версия B.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AbTestScreen(id: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tracks by Author.tracks.collectAsStateWithLifecycle()
    // Null while the track list is not loaded or when no track has this id; either case keeps the
    // full-screen spinner below.
    val track = tracks?.firstOrNull { it.t.id == id }

    // Last status that was read successfully. It stays null until the first fetch succeeds, and a
    // failed fetch keeps the previous value.
    var st by remember { mutableStateOf<JSONObject?>(null) }
    // busy — надпись при занятой операции, она же признак занятости.
    var busy by remember { mutableStateOf<String?>(null) }
    // Only a key for the polling LaunchedEffect. Each successful act() increments it, which
    // cancels the running loop and starts a new one that fetches immediately.
    var rev by remember { mutableStateOf(0) }
    // True while the help bottom sheet is shown; the sheet's dismiss sets it back to false.
    var help by remember { mutableStateOf(false) }
    // Holds "a" or "b" after a first tap on a keep button. A second tap on the same button clears
    // it and saves, and a tap on the other button just moves the question there.
    var pick by remember { mutableStateOf<String?>(null) }   // кого спросить подтверждение

    // Серверное действие: пока идёт — надпись busy, по итогу тост и rev++ для перечитывания статуса.
    fun act(msg: String, ok: String?, block: suspend () -> Unit) = scope.launch {
        // The label is set before the block runs, so the spinner row appears for the whole call.
        // act itself does not check busy; the file-picker buttons check it before launching.
        busy = msg
        // runCatching also catches coroutine cancellation, so onFailure rethrows it to let
        // cancellation propagate. Other errors show their message as a long toast. On success the
        // ok toast is shown only if ok is non-null, and rev is bumped in either case.
        runCatching { block() }
            .onSuccess { ok?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }; rev++ }
            .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
        // Reached after both success and ordinary failure, which hides the spinner row again.
        busy = null
    }

    // GetContent returns null when the picker is cancelled, and then nothing is launched. A chosen
    // uri is uploaded through pickB(ctx, id, it) inside act.
    val pickB = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { act("Загружаем версию B…",
            "Тест начался: половина слушателей будет слышать версию B") { pickB(ctx, id, it) } }
    }
    // Same flow as the B upload, but the chosen file goes to pickBVoc as the B vocal track.
    val pickVocalB = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { act("Загружаем вокал B…",
            "Вокал B загружен — подсветка строк пересчитается") { pickBVoc(ctx, id, it) } }
    }

    // Опрос статуса каждые 20 с; rev в ключе — после любого действия
    // перечитать сразу, не ждать следующего тика.
    LaunchedEffect(id, rev) {
        // Runs until the effect is cancelled by a change of id or rev, or by the screen leaving
        // composition. Fetch errors are swallowed, so polling never stops on a failure.
        while (true) {
            runCatching { Author.abStatus(id) }.onSuccess { st = it }
            // 20 000 ms between reads. A new rev skips the rest of this wait because the whole
            // loop restarts.
            delay(20_000)
        }
    }

    Column(Modifier.fillMaxSize().background(ink)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title box takes the remaining width so the help icon sits at the row's end.
            Box(Modifier.weight(1f)) { TopBar("A/B-тест") }
            IconButton(onClick = { help = true }) {
                Icon(Icons.Outlined.HelpOutline, "Справка", tint = paper)
            }
        }

        // Copied into a local val because st is a delegated var, which cannot be smart-cast to
        // non-null.
        val root = st
        if (track != null && root != null) {
            val ab = root.optJSONObject("ab")
            // Null when the status has no "ab" object. That also falls into the not-running
            // branch, which shows the B upload offer.
            val status = ab?.str("status")
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text("«${track.t.title}»", color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)

                busy?.let {
                    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(it, color = paper, fontSize = 14.sp)
                    }
                }

                if (status != "running") {
                    if (status == "done") {
                        // Local st shadows the state var. This is reached only when status came
                        // from ab, so ab is present here.
                        val st = ab.optJSONObject("stats")
                        val a = st?.optJSONObject("a")
                        val bb = st?.optJSONObject("b")
                        // A missing or blank winner is shown as "A"; for example, "b" becomes "B".
                        val winner = ab?.str("winner")?.ifBlank { null }?.uppercase() ?: "A"
                        // Missing counts print 0, and a missing rate makes optDouble return NaN,
                        // which pct shows as a dash.
                        Note("Прошлый тест: оставлена версия $winner. " +
                            "Дослушали: A — ${pct(a?.optDouble("complete_rate"))} из " +
                            "${a?.optInt("plays") ?: 0}, B — ${pct(bb?.optDouble("complete_rate"))} из ${bb?.optInt("plays") ?: 0}.")
                    }
                    Text("Есть ещё одна версия этой песни в Suno — тот же текст, другая музыка " +
                        "или голос? Загрузите её как версию B, и пусть решат слушатели.",
                        color = haze, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 12.dp))
                    Spacer(Modifier.height(14.dp))
                    // Without a file for the track there is nothing to act as version A, so a
                    // warning replaces the upload button.
                    if (!track.hasFile) Text("Сначала загрузите файл самой песни — он станет версией A.",
                        color = warn, fontSize = 14.sp)
                    else Big(if (status == "done") "Сравнить с новой версией…" else "Загрузить версию B…") {
                        // Ignores the tap while another action is running, so two uploads cannot
                        // overlap.
                        if (busy == null) pickB.launch("audio/*")
                    }
                } else {
                    // Тест идёт: таблица показателей и выбор варианта.
                    val st = ab.optJSONObject("stats")
                    // Empty-object fallbacks let the reads below return their defaults (0, NaN,
                    // false) without null checks.
                    val a = st?.optJSONObject("a") ?: JSONObject()
                    val b = st?.optJSONObject("b") ?: JSONObject()
                    val v = st?.optJSONObject("verdict") ?: JSONObject()

                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The A URL is read from the root and the B URL from "ab". Each button
                        // plays a one-track queue: a copy of the track with src replaced. With
                        // no URL the tap does nothing.
                        Ver("▶ Версия A") { root.str("a_url")?.abs()?.let {
                            // Plays a one-element queue of the track copied with src set to the
                            // resolved A URL.
                            Hub.playQueue("Версия A", listOf(track.t.copy(src = it)), 0) } }
                        Ver("▶ Версия B") { ab.str("b_url")?.abs()?.let {
                            Hub.playQueue("Версия B", listOf(track.t.copy(src = it)), 0) } }
                    }

                    // Таблица показателей; лучшую долю подсвечивает StatRow.
                    Column(Modifier.padding(top = 14.dp).fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp)).background(ink1).padding(12.dp)) {
                        StatRow("", "A", "B", strong = true)
                        StatRow("Начали слушать", "${a.optInt("plays")}", "${b.optInt("plays")}")
                        listOf("Слушали ≥30 с" to ("heard_rate" to "heard"),
                               "Дослушали" to ("complete_rate" to "complete"),
                               "«Нравится»" to ("vote_rate" to "votes"),
                        ).forEach { (label, ch) ->
                            val (key, cnt) = ch
                            // isNull is true for both a missing key and a JSON null, so either
                            // gives null and a dash in the cell.
                            val va = if (a.isNull(key)) null else a.optDouble(key)
                            val vb = if (b.isNull(key)) null else b.optDouble(key)
                            // Победитель — только при реальной разнице.
                            val win = when {
                                // No highlight when a side is missing or the rates are equal. For
                                // example, va = 0.62 and vb = 0.55 gives 1, so column A is
                                // highlighted.
                                va == null || vb == null || va == vb -> 0
                                va > vb -> 1
                                else -> 2
                            }
                            // A cell reads like "62% (31)": the rounded rate followed by the raw
                            // count from the paired key.
                            StatRow(label, "${pct(va)} (${a.optInt(cnt)})", "${pct(vb)} (${b.optInt(cnt)})", highlight = win)
                        }
                        // The server threshold for acceptable line sync, defaulting to 0.25 when
                        // absent. The vocal status text below uses the same default.
                        val floor = root.optDouble("sync_min", 0.25)
                        // A missing quality value reaches kar as NaN. With timings present, it
                        // then shows the plain "ready" mark instead of a percent.
                        StatRow("Подсветка текста",
                            kar(root.optBoolean("a_has_timings"), root.optDouble("a_sync_q"), floor),
                            kar(ab.optBoolean("b_has_timings"), ab.optDouble("b_sync_q"), floor))
                    }

                    // Вердикт по накопленной статистике.
                    run {
                        // Minimum listeners per version, 30 when the server omits it; it is only
                        // used in the "too little data" text.
                        val need = v.optInt("need", 30)
                        val text = when {
                            // Checked first, so "sure" and "leader" are ignored until the server
                            // reports enough data.
                            !v.optBoolean("enough") ->
                                "Данных пока мало: нужно хотя бы по $need слушателей у каждой версии " +
                                    "(сейчас ${a.optInt("plays")} и ${b.optInt("plays")}). На малых " +
                                    "числах перевес чаще всего случайный."
                            // Reached only when there is enough data and the server marked the
                            // lead as confident.
                            v.optBoolean("sure") ->
                                "Версию ${v.str("leader").uppercase()} дослушивают заметно чаще — " +
                                    "на таких числах это уже не похоже на случайность."
                            else -> {
                                // A blank leader ends the sentence with a period instead of naming
                                // a version.
                                val leader = v.str("leader").ifBlank { null }
                                "Разница пока в пределах случайности" +
                                    (if (leader != null) ": версия ${leader.uppercase()} чуть впереди, но уверенно сказать нельзя." else ".") +
                                    " Можно подождать ещё слушателей — или выбрать по своему вкусу."
                            }
                        }
                        // The verdict text is chosen entirely from server flags; no statistics are
                        // computed here.
                        Note(text)
                    }

                    Text("Вы сами слышите", color = paper, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A missing or blank owner_view counts as "a".
                        val ov = ab.str("owner_view").ifBlank { "a" }
                        // Tapping the chip that is already active does nothing. A null ok message
                        // means a successful save shows no toast but still triggers a refresh.
                        Chip("Версию A", ov == "a") { if (ov != "a") act("Сохраняем…", null) { abViewA(id) } }
                        Chip("Версию B", ov == "b") { if (ov != "b") act("Сохраняем…", null) { abViewB(id) } }
                    }

                    // Свой вокал версии B — для подсветки строк в караоке.
                    Text("Вокал версии B для караоке", color = paper, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp))
                    // Controls both the button labels below and whether the "Убрать" chip is
                    // shown.
                    val hasV = ab.optBoolean("has_b_vocals")
                    // Null for a missing or JSON-null quality; the ready text then omits the
                    // percent.
                    val bq = if (ab.isNull("b_sync_q")) null else ab.optDouble("b_sync_q")
                    // Order matters: missing timings win over everything. Next, a known quality
                    // below the threshold reports failure, suggesting a vocal upload only when
                    // none exists. Otherwise it is ready; for example, bq = 0.8 adds "(узнано 80%
                    // строк)".
                    val timing = when {
                        !ab.optBoolean("b_has_timings") ->
                            "Подсветка строк для B считается — обычно несколько минут."
                        bq != null && bq < root.optDouble("sync_min", 0.25) ->
                            "Подсветка не получилась: слов узнано слишком мало" +
                                (if (hasV) "." else " — загрузите вокал.")
                        else -> "Подсветка готова" +
                            (bq?.let { " (узнано ${Math.round(it * 100)}% строк)." } ?: ".")
                    }
                    // The vocal state prefix is followed by the timing sentence chosen above.
                    val vocal = (if (hasV) "Загружен. "
                        else "Не загружен — подсветка считается по всему миксу. ") + timing
                    Text(vocal, color = haze, fontSize = 13.sp, lineHeight = 19.sp,
                        modifier = Modifier.padding(top = 4.dp))
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Chip(if (hasV) "Заменить вокал B" else "Загрузить вокал B", active = false) {
                            // Same busy guard as the B upload: the picker does not open while an
                            // action is running.
                            if (busy == null) pickVocalB.launch("audio/*") }
                        // Shown only when B vocals exist. A successful removal shows a toast and
                        // refreshes the status.
                        if (hasV) Chip("Убрать", active = false) {
                            act("Убираем…", "Вокал B убран") { dropVocalsB(id) } }
                    }

                    // Выбор с подтверждением: первый тап спрашивает, второй сохраняет.
                    Text("Выбор окончательный: файл другой версии удаляется с сервера. " +
                        "Голоса и комментарии остаются у песни.",
                        color = haze2, fontSize = 13.sp, modifier = Modifier.padding(top = 20.dp))
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The candidate string goes to abFinish as is and is upper-cased only for
                        // the labels.
                        listOf("a", "b").forEach { cand ->
                            val asking = pick == cand
                            Text(
                                if (asking) "Точно оставить ${cand.uppercase()}?" else "Оставить ${cand.uppercase()}",
                                modifier = Modifier.weight(1f).clip(RoundedCornerShape(50))
                                    .background(if (asking) accent else ink1)
                                    .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(50))
                                    .clickable {
                                        // The first tap only arms the confirmation. The second tap
                                        // on the armed button clears pick before launching the
                                        // save, so the button returns to its normal look.
                                        if (!asking) pick = cand else {
                                            pick = null
                                            act("Сохраняем выбор…", "Оставлена версия ${cand.uppercase()}") { abFinish(id, cand) }
                                        }
                                    }.padding(vertical = 12.dp),
                                color = if (asking) Color.White else paper, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        } else {
            // Shown while either the track or the status is null, including when no track with
            // this id exists in the list.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
        }
    }

    // Справка по показателям теста.
    if (help) ModalBottomSheet(onDismissRequest = { help = false }, containerColor = ink1) {
        // The sheet is composed only while help is true; dismissing it sets help to false.
        Column(Modifier.padding(horizontal = 22.dp).padding(bottom = 28.dp)) {
            Text("Что выбирать, если цифры равны", color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text("Пульт не прячет числа за «счётом» — вы сами видите, на чём решение. Но когда обе версии получаются близкими или оба показателя поднятыми с нуля — это не победа формы звука.",
                color = haze, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 6.dp))
            HelpLine("• Сколько теста держать",
                "Минимум около 3 суток, оптимально — 5–7: на одном коротком всплеске-выходные решения искажены. Тест можно ставить на учёт своего дня в «Шторме».")
            HelpLine("• % дослушали",
                "Доля тех, кто дошёл до конца именно этой версии. Основной показатель — первое число всегда означает «NN% из N слушателей».")
            HelpLine("• «Нравится»",
                "Включается только когда результат уже посчитан и зафиксирован. Не совпадает с сердечком: это действие автора прямо на A/B-тесте.")
            HelpLine("• Подсветка текста",
                "Если тайминги найдены, экран показывает честный процент разобранных строк. Если их нет — зелёная галочка только обещает показать результат позже.")
            HelpLine("• Свой вкус",
                "Выбор автора — это изменение активной версии на сервере, а всё остальное проходит через раскрывающуюся кнопку отмены еще 7 суток. Понсы и тексты НЕ сливаются: если выбрать B, к ней переезжают только сохранённые синхро-строки B; 『lrc』 и понсы A там автоматически не появятся. Такая же граница действует для замены вокала B.")
        }
    }
}

/** Состояние подсветки строк для строки таблицы. */
private fun kar(has: Boolean, q: Double, min: Double): String =
    if (!has) "считается…"
    else if (!q.isNaN() && q < min) "не получилась"
    else if (!q.isNaN()) "✓ ${Math.round(q * 100)}%"
    else "✓ готова"

/**
 * Draws one table row: label plus A and B cells in 1.3 : 1 : 1 width weights. highlight 1 marks
 * the A cell and 2 the B cell with a fixed color and bold. Any other value marks neither. strong
 * bolds both cells, as in the header row.
 */
@Composable private fun StatRow(label: String, a: String, b: String, strong: Boolean = false, highlight: Int = 0) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = haze, fontSize = 13.sp, modifier = Modifier.weight(1.3f))
        Text(a, color = if (highlight == 1) Color(0xFFFDE047) else paper,
            fontSize = 14.sp, modifier = Modifier.weight(1f),
            fontWeight = if (strong || highlight == 1) FontWeight.Bold else FontWeight.Normal)
        Text(b, color = if (highlight == 2) Color(0xFFFDE047) else paper,
            fontSize = 14.sp, modifier = Modifier.weight(1f),
            fontWeight = if (strong || highlight == 2) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Pill-shaped button for playing one version; the whole padded pill is clickable.
 */
@Composable private fun Ver(text: String, onClick: () -> Unit) {
    Text(text, modifier = Modifier.clip(RoundedCornerShape(50)).background(ink1)
        .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Full-width accent button used for starting or restarting the test with a new version B.
 */
@Composable private fun Big(text: String, onClick: () -> Unit) {
    Text(text, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp))
        .background(accent).clickable(onClick = onClick).padding(vertical = 14.dp),
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}

/**
 * Full-width rounded box for the past-result and verdict messages, with its own top spacing.
 */
@Composable private fun Note(text: String) {
    Text(text, modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
        .clip(RoundedCornerShape(12.dp)).background(ink2).padding(12.dp),
        color = paper, fontSize = 14.sp, lineHeight = 21.sp)
}

/**
 * A bold title and a body paragraph for one help topic; the top padding separates consecutive
 * topics in the sheet.
 */
@Composable private fun HelpLine(title: String, body: String) {
    Text(title, color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 18.dp))
    Text(body, color = haze, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 4.dp))
}
