/*
 * Shows song and author descriptions as foldable text blocks and edits them on a separate screen.
 * foldCut picks a cut index, and FoldText uses it to show a shortened preview with an expand
 * toggle. AboutBlock wraps FoldText with a title and an edit link; when an editable text is blank
 * it shows a clickable invitation card instead, and both routes call onEdit. EditTextScreen loads
 * the current text through Api according to kind and keeps it in local state while the user types.
 * On save it sends a PUT, bumps TextEdit.saved and navigates back; while the text is still null
 * the save button stays disabled and a spinner shows.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.str
import java.text.NumberFormat
import java.util.Locale

/**
 * «О песне» / «Об авторе»: длинный текст показывается свёрнутым с «Читать полностью»;
 * на своей странице — тот же блок + «✎ изменить» либо приглашение, если текст пуст.
 * Редактор — [EditTextScreen] (PUT /api/tracks/:id/descr или /api/me/about),
 * потолок — [TEXT_MAX] знаков.
 */
private const val FOLD_STEP = 500  // длина свёрнутого текста
private const val FOLD_TAIL = 200  // хвост короче этого не сворачиваем
private const val TEXT_MAX = 3000  // потолок длины текста

/**
 * Где свернуть текст. Если после [FOLD_STEP] знаков остаётся меньше [FOLD_TAIL] —
 * не сворачиваем (возвращается вся длина). Иначе в окне 301–580 ищем последний
 * перенос строки, затем конец предложения ([.!?…] с пробелом после него), затем
 * последний пробел не дальше 500; без единой паузы режем ровно на 500.
 */
fun foldCut(full: String): Int {
    // Texts under 700 characters stay whole: a length of 650 leaves a tail of 150, which is under
    // FOLD_TAIL, so the full length is returned and FoldText sees zero characters left.
    if (full.length - FOLD_STEP < FOLD_TAIL) return full.length
    val lo = FOLD_STEP - FOLD_TAIL                        // 300: нижняя граница окна
    // Past the early return the length is at least 700, so hi is always 580 here.
    val hi = minOf(full.length, FOLD_STEP + 80)
    // The returned index sits just after the newline, so the newline ends the preview; a newline
    // at index 420 with none at 421–579 gives cut 421.
    for (i in hi downTo lo + 1) if (full[i - 1] == '\n') return i // перенос строки первым
    for (i in hi downTo lo + 1)
        // The i < full.length check keeps full[i] in range; the cut falls after the punctuation
        // mark and before the whitespace that follows it.
        if (i < full.length && full[i - 1] in ".!?…" && full[i].isWhitespace()) return i
    // This pass scans only up to 500, not 580, and cuts before the whitespace character, which
    // FoldText's trimEnd then drops.
    for (i in FOLD_STEP downTo lo + 1) if (i < full.length && full[i].isWhitespace()) return i // последний пробел
    return FOLD_STEP                                      // ни одной паузы
}

/** Текст, свёрнутый по [foldCut], с переключателем «Читать полностью ↓ · ещё N зн.» / «Свернуть». */
@Composable
fun FoldText(text: String) {
    // Both values are keyed on text, so a changed text collapses again and its cut is recomputed.
    val open = remember(text) { mutableStateOf(false) }
    val cut = remember(text) { foldCut(text) }
    val left = text.length - cut
    // left is zero exactly when foldCut returned the full length, and then no toggle appears. When
    // the cut follows a newline no ellipsis is added; otherwise trailing spaces are trimmed and "
    // …" is appended. In the folded case cut is at least 301, so text[cut - 1] is in range.
    val shown = if (open.value || left <= 0) text
                else text.substring(0, cut).trimEnd() + if (text[cut - 1] == '\n') "" else " …"
    Column(Modifier.animateContentSize()) {
        Text(shown, color = paper, fontSize = 15.sp, lineHeight = 23.sp)
        // The remaining count is formatted with Russian-locale digit grouping, and tapping the
        // label flips open.
        if (left > 0) Text(
            if (open.value) "Свернуть"
            else "Читать полностью ↓ · ещё ${NumberFormat.getIntegerInstance(Locale("ru")).format(left)} зн.",
            modifier = Modifier.padding(top = 8.dp).clickableNoRipple { open.value = !open.value },
            color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
        )
    }
}

/** Блок «О песне»/«Об авторе» на странице; пустой и нередактируемый не показывается. */
@Composable
fun AboutBlock(
    title: String, text: String, editable: Boolean,
    emptyCta: String, emptyHint: String, onEdit: () -> Unit
) {
    // isBlank treats whitespace-only text the same as no text, both here and in the checks below.
    if (text.isBlank() && !editable) return
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title, color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The edit link appears only beside existing text; for blank text the card below takes
            // its place and calls the same onEdit.
            if (editable && text.isNotBlank()) Text(
                "✎ изменить", color = accent, fontSize = 14.sp,
                modifier = Modifier.clickableNoRipple(onEdit)
            )
        }
        Spacer(Modifier.padding(top = 8.dp))
        if (text.isNotBlank()) FoldText(text) else Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .border(1.dp, haze2.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                .clickable(onClick = onEdit).padding(14.dp)
        ) {
            Text(emptyCta, color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                emptyHint,
                color = haze2, fontSize = 13.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/** Экран редактирования и песни («descr»), и автора («about»). */
@Composable
fun EditTextScreen(kind: String, id: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the text has not loaded yet; it disables Save and shows the spinner in place of
    // the editor.
    val text = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val isDescr = kind == "descr"

    // The load restarts when kind or id changes. CancellationException is rethrown, so leaving the
    // screen cancels the load instead of showing it as a toast.
    LaunchedEffect(kind, id) {
        runCatching { if (isDescr) Api.call("/api/tracks/$id").str("descr")
                      else Api.call("/api/me").str("about") }
            .onSuccess { text.value = it }
            .onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    }

    val label = if (isDescr) "О песне" else "Об авторе"
    val hint = if (isDescr)
        "О чём песня, как родилась, в каком жанре и для какого настроения. Видно всем под песней на её странице."
    else
        "Пара слов о себе: что за музыку делаете, откуда вы, как пришли в Suno. " +
        "Видно всем на вашей странице автора."

    // Does nothing while text is null; text longer than TEXT_MAX is refused with a toast before
    // any request is made.
    val save = {
        val value = text.value
        if (value != null) {
            if (value.length > TEXT_MAX) {
                Toast.makeText(context, "Длиннее 3000 знаков — сократите", Toast.LENGTH_LONG).show()
            } else {
                // saving disables the Save button while the request runs and is cleared after both
                // success and failure.
                saving.value = true
                scope.launch {
                    runCatching {
                        if (isDescr) Api.call("/api/tracks/$id/descr", "PUT",
                            Api.json(JSONObject().put("descr", value)))
                        else Api.call("/api/me/about", "PUT",
                            Api.json(JSONObject().put("about", value)))
                    }.onSuccess {
                        // For song descriptions the author's track list is reloaded; a failure
                        // there is swallowed, so the save still completes.
                        if (isDescr) runCatching { Author.loadTracks() }
                        // Incrementing the shared counter marks that a text was saved.
                        TextEdit.saved.value += 1
                        Toast.makeText(
                            context,
                            if (value.isBlank()) "Текст убран" else "Сохранено — видно всем",
                            Toast.LENGTH_SHORT
                        ).show()
                        Nav.back()
                    }.onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
                    saving.value = false
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(ink)) {
        TopBar(label) {
            TextButton(onClick = save, enabled = text.value != null && !saving.value) {
                Text(
                    if (saving.value) "Сохраняем…" else "Сохранить",
                    color = accent, fontWeight = FontWeight.Bold
                )
            }
        }
        Text(hint, color = haze2, fontSize = 13.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(horizontal = 16.dp))
        val value = text.value
        if (value == null)
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
        else {
            val len = value.length
            // The counter turns red once the length passes TEXT_MAX.
            Text(
                "$len / 3000",
                color = if (len > TEXT_MAX) Color(0xFFFF6B6B) else haze2, fontSize = 12.sp,
                fontFamily = mono, modifier = Modifier.padding(start = 16.dp, top = 8.dp)
            )
            Box(
                Modifier.fillMaxSize().padding(16.dp).clip(RoundedCornerShape(12.dp))
                    .background(ink2).padding(14.dp),
                Alignment.TopStart
            ) {
                // The placeholder is drawn beneath the field in the same Box while the value is
                // empty.
                if (value.isEmpty()) Text("Начните писать…", color = haze2, fontSize = 16.sp)
                // Input is capped at TEXT_MAX + 200, so up to 3200 characters can be typed.
                // Anything past 3000 turns the counter red and is refused by save.
                BasicTextField(
                    value = value,
                    onValueChange = { text.value = it.take(TEXT_MAX + 200) },
                    textStyle = TextStyle(color = paper, fontSize = 16.sp, lineHeight = 24.sp),
                    cursorBrush = SolidColor(accent),
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
