/*
 * Renders one notification from a JSON object as a tappable row, with a round icon or avatar on
 * the left and two lines of text on the right. The "kind" field is compared once into boolean
 * flags, and those flags choose the tap target, the icon and which text branch runs. Any kind that
 * matches no flag falls through to the playlist-addition text, the 🎧 icon and a tap to the song
 * given by "tid". Taps change shared navigation state held in Nav, currentTab, Hangout.part and
 * Chat.jump. Each branch reads its own extra fields, and the second line usually ends with fanWhen
 * of the "at" value.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import ru.dravitix.app.chat.Chat
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

/**
 * Must be called inside a lazy list item because it extends LazyItemScope, and open receives the
 * link used for the idea kind.
 */
@Composable
internal fun LazyItemScope.BellItem(x: JSONObject, open: (String) -> Unit) {
    // A blank title becomes a placeholder, and the result is always wrapped in guillemets so every
    // branch can splice it into a sentence unchanged.
    val song = "«" + str(x, "title").ifBlank { "без названия" } + "»"
    val isLike = str(x, "kind") == "like"
    val isReview = str(x, "kind") == "review"
    val isRwait = str(x, "kind") == "rwait"
    val isIdea = str(x, "kind") == "idea"
    val isRate = str(x, "kind") == "rate"
    val isRiddle = str(x, "kind") == "riddle"
    val isPollEnd = str(x, "kind") == "pollend"
    val isCover = str(x, "kind") == "cover"
    // Rows whose "new" flag is true get a faint Accent tint at 12% alpha in place of the usual
    // Ink1 background.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(if (x.optBoolean("new")) Accent.copy(alpha = 0.12f) else Ink1)
        .clickable(onClick = {
            if (isPollEnd) { Nav.clear(); Hangout.part.value = 0; currentTab.value = 2; Chat.jump.value = x.optInt("mid") }
            else if (isIdea) open("https://app.example/feedback")
            else if (isRiddle) {
                // A riddle with sub "win" clears the navigation stack and switches tabs, while
                // every other riddle sub opens that riddle by "rid" on top of the stack.
                if (str(x, "sub") == "win") { Nav.clear(); currentTab.value = 4 }
                else Nav.open(Screen.Riddle(x.optInt("rid")))
            }
            else Nav.song(x.optInt("tid"))
        }).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        val av = abs(str(x, "avatar"))
        Box(Modifier.size(40.dp).clip(CircleShape).background(Ink2), contentAlignment = Alignment.Center) {
            // An avatar is drawn only for like and cover items, and only when abs returns
            // non-null. All other cases show a glyph chosen by kind, and for riddles by sub.
            if ((isLike || isCover) && av != null)
                AsyncImage(av, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(if (isLike) "♥" else if (isReview) "🤖" else if (isRwait) "⏳" else if (isIdea) "💡" else if (isRate) "★" else if (isRiddle) (when (str(x, "sub")) { "yes" -> "✅"; "win" -> "🏆"; else -> "🧩" }) else if (isPollEnd) "📊" else if (isCover) "🎙" else "🎧",
                color = if (isRate) Color(0xFFFDE047) else Accent, fontSize = 18.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            if (isPollEnd) {
                // Runs of whitespace collapse to single spaces so that the length check counts
                // visible characters.
                var ptit = str(x, "title").replace(Regex("\\s+"), " ").trim()
                // A title of 100 characters is cut to 88, then a trailing partial word and the
                // whitespace before it are dropped before "…" is added. If the first 88 characters
                // contain no whitespace, the regex matches nothing and the cut stays at 88.
                if (ptit.length > 90) ptit = ptit.take(88).replace(Regex("\\s+\\S*$"), "") + "…"
                val my = str(x, "my")
                Text((if (x.optBoolean("own")) "Ваше голосование" else "Голосование") + " «" + ptit + "» завершено",
                    color = Paper, fontSize = 14.sp)
                // Blank parts are filtered out before joining, so a missing sum or vote leaves no
                // empty " · " separators.
                Text(listOf(str(x, "sum"), if (my.isNotBlank()) "ваш голос — «" + my + "»" else "", fanWhen(x.optDouble("at"))).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Haze2, fontSize = 12.sp)
            } else if (isRiddle) {
                val nm = str(x, "name").ifBlank { "Слушатель" }
                // Each sub yields a headline and a detail line as a pair. Unknown subs get the
                // generic riddle heading.
                val (head, tail) = when (str(x, "sub")) {
                    "ans" -> "Новый ответ на вашу загадку по песне " + song to nm
                    "yes" -> "Угадали! Автор отметил ваш ответ на загадку" to (
                        "Песня " + song + " · приз — первому угадавшему, после конца загадки")
                    "no" -> "Автор отметил ваш ответ: не угадали" to ("Песня " + song + " · попробуйте ещё")
                    "win" -> "Вы первым угадали загадку! 5 бросков монетки за сутки" to "Бросайте на свою песню в кабинете"
                    "rep" -> nm + " ответил(а) вам в ветке загадки" to ("Песня " + song)
                    "auth" -> "Автор загадки ответил вам" to ("Песня " + song)
                    else -> "Загадка «Угадай»" to ("Песня " + song)
                }
                Text(head, color = Paper, fontSize = 14.sp)
                Text("$tail · ${fanWhen(x.optDouble("at"))}", color = Haze2, fontSize = 12.sp)
            } else if (isIdea) {
                val note = str(x, "note")
                var ttl = str(x, "title").replace(Regex("\\s+"), " ").trim()
                if (ttl.length > 90) ttl = ttl.take(88).replace(Regex("\\s+\\S*$"), "") + "…"
                // The note is appended after a colon only when it is non-blank.
                Text("Спасибо! Ваше предложение реализовано" + if (note.isNotBlank()) ": $note" else "",
                    color = Paper, fontSize = 14.sp)
                Text("«" + ttl + "» · ${fanWhen(x.optDouble("at"))}", color = Haze2, fontSize = 12.sp)
            } else if (isRate) {
                val trio = x.optJSONArray("v")
                // optDouble gives NaN for a missing or non-numeric "avg", which is mapped to null
                // so the headline simply omits the score.
                val avg = x.optDouble("avg").let { if (it.isNaN()) null else it }
                // A missing "n" defaults to 1, and zero or negative values are raised to 1, so
                // only a real count above 1 prints the total.
                val n = x.optInt("n", 1).coerceAtLeast(1)
                // With Locale.US and one decimal place, an average of 7.84 prints as "7.8", always
                // with a dot.
                Text("Новая оценка! Вашу песню " + song + " оценили по ТриВ" + (avg?.let { ": " + "%.1f".format(Locale.US, it) } ?: ""),
                    color = Paper, fontSize = 14.sp)
                // The three component scores appear only when "v" is an array of exactly three
                // elements.
                Text((if (trio != null && trio.length() == 3) "Вайб ${trio.optInt(0)} · Воплощение ${trio.optInt(1)} · Выпендрёж ${trio.optInt(2)} · " else "") +
                    (if (n > 1) "всего оценок: $n · " else "первая оценка · ") + fanWhen(x.optDouble("at")),
                    color = Haze2, fontSize = 12.sp)
            } else if (isCover) {
                val sub = str(x, "sub")
                // Any sub other than cover or mashup is labelled a remix.
                val kind = if (sub == "cover") "кавер" else if (sub == "mashup") "мэшап" else "ремикс"
                val orig = str(x, "orig")
                Text(str(x, "name").ifBlank { "Автор" } + " опубликовал(а) " + kind + " " +
                    (if (orig.isNotBlank()) "на вашу песню «" + orig + "»" else "на одну из ваших песен"),
                    color = Paper, fontSize = 14.sp)
                Text("$song · послушать · ${fanWhen(x.optDouble("at"))}", color = Haze2, fontSize = 12.sp)
            } else if (isLike) {
                Text("Ура! Вашей песне " + song + " поставили «Нравится»", color = Paper, fontSize = 14.sp)
                Text("${str(x, "name").ifBlank { "Слушатель" }} · ${fanWhen(x.optDouble("at"))}", color = Haze2, fontSize = 12.sp)
            } else if (isReview) {
                val score = str(x, "score")
                Text("Готово! ИИ-разбор вашей песни " + song + " готов", color = Paper, fontSize = 14.sp)
                Text((if (score.isNotBlank()) "Балл $score · " else "") + "читать на странице песни · " + fanWhen(x.optDouble("at")), color = Haze2, fontSize = 12.sp)
            } else if (isRwait) {
                val contest = str(x, "why") == "repeat"
                // A missing, NaN or non-positive "until" becomes null, which suppresses the date.
                val until = x.optDouble("until").let { if (it.isNaN() || it <= 0) null else it }
                val life = str(x, "of")
                // "until" is in seconds and is multiplied by 1000 for Date. For example, 86400
                // formats as a Russian day and month. Without both a repeat reason and a date, the
                // line reads "in queue".
                Text("ИИ-разбор песни " + song + (if (contest && until != null) " после " + SimpleDateFormat("d MMMM", Locale("ru")).format(Date((until * 1000).toLong())) else " — в очереди"), color = Paper, fontSize = 14.sp)
                // A "deleted" count of zero or below is replaced by the word for "several".
                Text((if (contest) "Это новая версия песни" + (if (life.isNotBlank()) " «" + life + "»" else "") + " — её уже разбирали. Повторный разбор той же песни — раз в 14 дней"
                     else "Песен с разбором, удалённых вами за 30 дней: " + (x.optInt("deleted").takeIf { it > 0 }?.toString() ?: "несколько") + " — поэтому разборы идут по одному в сутки") + " · " + fanWhen(x.optDouble("at")), color = Haze2, fontSize = 12.sp)
            } else {
                val n = x.optInt("n", 1).coerceAtLeast(1)
                Text("Хорошая новость! Вашу песню " + song + " добавили в плейлист", color = Paper, fontSize = 14.sp)
                // Above one playlist, the count is followed by the word plN returns for n;
                // otherwise the line says this is the first playlist.
                Text((if (n > 1) "Теперь она уже в " + n + " " + plN(n) + " слушателей" else "Это её первый плейлист") + " · " + fanWhen(x.optDouble("at")), color = Haze2, fontSize = 12.sp)
            }
        }
    }
}
