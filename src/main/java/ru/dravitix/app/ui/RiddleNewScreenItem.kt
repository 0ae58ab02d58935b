/*
 * Adds one lazy-list item that shows either the new-riddle form or a single line explaining why a
 * riddle can't be made yet. The server's JSONObject picks the branch, checked in order: not signed
 * in, not a confirmed author, a riddle already running, no eligible track, and otherwise the form.
 * The form's state lives in the caller's MutableState holders (pick, q, a, days, busy), so edits
 * survive recomposition. On submit the same holders go to riddleNewScreenSubmit in the given
 * scope.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.str

/** Форма новой загадки (песня, вопрос, ответ, срок) либо подсказка, почему загадать сейчас нельзя. */
@OptIn(ExperimentalLayoutApi::class)
internal fun LazyListScope.riddleNewScreenItem(
    json: JSONObject,
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: android.content.Context,
    pick: androidx.compose.runtime.MutableIntState,
    q: androidx.compose.runtime.MutableState<String>,
    a: androidx.compose.runtime.MutableState<String>,
    days: androidx.compose.runtime.MutableIntState,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    item {
        Text(
            "Загадайте слушателям загадку по своей песне: они послушают и попробуют угадать. " +
                "Свой ответ напишите сразу — поменять его потом нельзя, всем он откроется с первой вашей отметки " +
                "«угадал». Первому угадавшему — 5 бросков монетки за сутки.",
            color = Haze, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.size(12.dp))
        // optBoolean returns false for a missing key, so a response without "auth" counts as
        // signed out, and the same holds for "author" below.
        if (!json.optBoolean("auth")) {
            Text(
                "Войдите, чтобы загадать",
                color = Accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    Nav.clear(); currentTab.value = 4
                }.padding(vertical = 6.dp),
            )
        } else if (!json.optBoolean("author")) {
            Text(
                "Загадывают авторы с подтверждённым профилем Suno — подтвердить можно в «Кабинете».",
                color = Haze, fontSize = 14.sp,
            )
        } else if (!json.isNull("active") && json.optInt("active") > 0) {
            // isNull is true for a missing key as well as a JSON null, so this branch needs
            // "active" to be present and positive. The click opens the riddle with that id.
            Text(
                "У вас уже идёт загадка — одновременно можно одну. Открыть её →",
                color = Accent, fontSize = 14.sp,
                modifier = Modifier.clickable { Nav.open(Screen.Riddle(json.optInt("active"))) },
            )
        } else {
            // An empty list shows the hint below instead of the form.
            val tracks = robjs(json.optJSONArray("tracks"))
            if (tracks.isEmpty()) Text(
                "Нужна своя песня в каталоге (в общем доступе) с загруженным файлом — у вас такой пока нет.",
                color = Haze, fontSize = 14.sp,
            ) else {
                Column {
                    Text("1. Песня", color = Paper, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    tracks.forEach { t ->
                        val id = t.optInt("id")
                        // Rows are matched by id. A pick of 0, or an id not in the list,
                        // highlights no row, and the submit check below then blocks sending.
                        val sel = pick.intValue == id
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (sel) Accent.copy(alpha = .18f) else Ink1)
                                .border(1.dp, if (sel) Accent else Ink1, RoundedCornerShape(12.dp))
                                .clickable { pick.intValue = id }.padding(8.dp)
                        ) {
                            // The cover comes from Library by id. If the track isn't there,
                            // AsyncImage gets a null model and only the Ink2 background shows.
                            val tk = Library.track(id)
                            AsyncImage(tk?.cover, null, modifier = Modifier.size(40.dp)
                                .clip(RoundedCornerShape(8.dp)).background(Ink2),
                                contentScale = ContentScale.Crop)
                            Spacer(Modifier.width(10.dp))
                            Text(str(t, "title"), color = Paper, fontSize = 15.sp,
                                maxLines = 1, modifier = Modifier.weight(1f))
                        }
                    }

                    // The length limits come from the server when present. Otherwise they fall
                    // back to 600 and 300.
                    val qMax = json.optInt("q_max", 600)
                    val aMax = json.optInt("a_max", 300)
                    // Untrimmed length is used for the counter, while the submit check trims. For
                    // example, "   abcdefghij  " shows 15 here and counts as 10 there.
                    val qLen = q.value.length

                    Text("2. Загадка", color = Paper, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 16.dp))
                    // Input is cut to qMax on every change, so a pasted 700-character text keeps
                    // only its first 600 characters.
                    RField(
                        q.value,
                        { qq -> q.value = qq.take(qMax) },
                        "Например: «О каком городе эта песня?»",
                        modifier = Modifier.padding(top = 6.dp), minLens = 90,
                    )
                    // The minimum of 10 in this hint is the same number the submit check applies
                    // to the trimmed question.
                    Text("$qLen / $qMax · не короче 10 символов", color = Haze2, fontSize = 12.sp)

                    Text("3. Ваш ответ", color = Paper, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 14.dp))
                    // Truncation happens before newlines become spaces. Each swap is one character
                    // for one, so the answer stays within aMax and on a single line.
                    RField(
                        a.value,
                        { aa -> a.value = aa.take(aMax).replace("\n", " ") },
                        "Правильный ответ — для сравнения", modifier = Modifier.padding(top = 6.dp), minLens = 50,
                    )

                    Text("4. Сколько дней угадывать", color = Paper, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
                    // Chip values come from the server's "days" array, with 1, 2, 3, 5, 7 as the
                    // fallback when the array is missing.
                    val chips = json.optJSONArray("days")?.let { arr ->
                        (0 until arr.length()).map { arr.optInt(it) }
                    } ?: listOf(1, 2, 3, 5, 7)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(top = 6.dp)
                    ) {
                        chips.forEach { dd ->
                            val sel = days.intValue == dd
                            Text("$dd", color = if (sel) Cream else Haze, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                                    .background(if (sel) Accent else Ink1)
                                    .clickable { days.intValue = dd }
                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }
                    }
                    Text("Объявление о загадке уйдёт в эфирный чат от вашего имени.",
                        color = Haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))

                    // All three conditions must hold. A question of "  hi  " trims to 2 characters
                    // and keeps the button disabled, and so does a blank answer or a pick of 0.
                    val ok = q.value.trim().length >= 10 &&
                        a.value.isNotBlank() && pick.intValue > 0
                    // While busy is true, the button is disabled and its label changes, which
                    // stops repeated taps during a submit.
                    RBtn(if (busy.value) "Отправляем…" else "🧩 Загадать",
                        enabled = !busy.value && ok) {
                        // Busy is set on the click itself, before the coroutine starts, so the
                        // next recomposition already shows the button disabled.
                        busy.value = true
                        scope.launch {
                            riddleNewScreenSubmit(pick, q, a, days, ctx, busy)
                        }
                    }
                }
            }
        }
    }
}
