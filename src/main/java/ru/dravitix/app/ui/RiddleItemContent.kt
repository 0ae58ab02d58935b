/*
 * Draws the header item of a riddle's lazy list from riddle, song and mark JSON that is already
 * loaded. It shows a cover and title row with a play control, the question card, the answer-reveal
 * line and the winner. Below that come a reply area picked by riddle and user state, the
 * author/admin prompts and the replies heading. Network actions go through actOnRiddle, which gets
 * the coroutine scope and the shared detail and error states. The composable's own lambdas write
 * only draft, ask, currentTab and playback through Hub.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState

/** Header item of the riddle screen: song, question, answer state, reply form and the replies title. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.RiddleItem(
    riddle: JSONObject, winner: JSONObject?, open: Boolean, isAuthor: Boolean,
    mark: JSONObject, isAdmin: Boolean, roots: List<JSONObject>,
    song: JSONObject?, trackId: Int, scope: CoroutineScope, context: Context,
    riddleId: Int, hub: State<HubState>, detail: MutableState<JSONObject?>,
    error: MutableState<String?>, me: State<Me?>, maxLen: Int,
    draft: MutableState<String>, ask: MutableState<String?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Cover opens the song page.
        AsyncImage(model = abs(song?.str("cover")), contentDescription = null,
            modifier = Modifier.size(92.dp).clip(RoundedCornerShape(14.dp)).background(ink2)
                .clickable(enabled = trackId > 0) { Nav.song(trackId) },
            contentScale = ContentScale.Crop)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // The time left is ends_at minus now, and both values come from the same riddle JSON,
            // so the countdown does not use the device clock. For example, ends_at 1000 and now
            // 400 pass 600 to rLeft.
            val stamp = if (open) "ИДЁТ · ОСТАЛОСЬ ${rLeft(riddle.optDouble("ends_at") - riddle.optDouble("now")).uppercase()}" else "ЗАВЕРШЕНА"
            Text(stamp, color = if (open) RGold else haze, fontFamily = mono,
                fontWeight = FontWeight.Bold, fontSize = 11.sp, letterSpacing = 1.sp)
            Text(song?.str("title").orEmpty(), color = paper, fontWeight = FontWeight.Bold,
                fontSize = 17.sp, maxLines = 2,
                modifier = Modifier.padding(top = 4.dp)
                    .clickable(enabled = trackId > 0) { Nav.song(trackId) })
            // The author name falls back to an empty string when the riddle has no author object,
            // so the line then reads just "загадал(а) ".
            val riddleAuthor = riddle.optJSONObject("author")?.str("name").orEmpty()
            Text("загадал(а) $riddleAuthor", color = haze, fontSize = 13.sp,
                modifier = Modifier.clickable { Nav.author((song?.str("handle").orEmpty())) })
        }
        // Play toggles the current track or starts this one — independent of `open`, past riddles play too.
        if (trackId > 0 && song?.optBoolean("gone") != true) {
            val cur = hub.value.track
            // pl is true only when the hub's current track has this riddle's trackId, and it picks
            // between pausing in place and starting playback.
            val pl = cur != null && cur.id == trackId
            Box(Modifier.size(48.dp).clip(CircleShape).background(accent)
                .clickable {
                    // If this track is already loaded, the tap only toggles the hub. Otherwise
                    // playback starts through actOnRiddle with a null success message, so its
                    // result and failure are handled the same way as other riddle actions.
                    if (pl) Hub.toggle() else actOnRiddle(scope, context, riddleId, detail, error, null) {
                        riddleScreenPlay(trackId)
                    }
                }, contentAlignment = Alignment.Center) {
                // Pause shows only when this track is current and playing. While a different track
                // plays, this button still shows play.
                Icon(
                    if (pl && hub.value.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = "Слушать", tint = Color.White
                )
            }
        }
    }
    Text(
        riddle.str("question"),
        color = paper, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, lineHeight = 25.sp,
        modifier = Modifier.padding(top = 16.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(ink1).border(1.dp, RGold.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(14.dp)
    )
    Text("🏆 Первому угадавшему — 5 бросков монетки за сутки (выдаются, когда загадка закончится; бросать — на свою песню).",
        color = haze2, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 6.dp))
    val ans = riddle.str("answer")
    val revealed = riddle.optBoolean("revealed")
    // There are three cases. A revealed, non-blank answer is shown openly. A non-blank but
    // unrevealed answer is shown as the viewer's own hidden answer. A blank answer gives the
    // generic locked notice. The green colour follows revealed alone, so a revealed riddle with a
    // blank answer shows the locked text in green.
    Text(
        if (revealed && ans.isNotBlank()) "🔓 Ответ автора: $ans"
        else if (ans.isNotBlank()) "🔒 Ваш ответ: $ans — откроется всем с первой отметки «угадал» (никто не угадает — в конце)"
        else "🔒 Ответ автора откроется с первой отметки «угадал»",
        color = if (revealed) RGreen else haze, fontSize = 14.sp, lineHeight = 19.sp,
        modifier = Modifier.padding(top = 12.dp)
    )
    if (winner != null) {
        Text("🏆 Первым угадал(а): ${winner.str("name")}", color = RGold, fontWeight = FontWeight.Bold, fontSize = 15.sp,
            modifier = Modifier.padding(top = 8.dp))
    }
    Spacer(Modifier.size(14.dp))

    // The order of the branches decides precedence. A finished riddle shows nothing, then a
    // signed-out user is asked to sign in, then the author gets guidance. The heard check comes
    // only after that, so the author never gets the form and never meets the listening gate.
    if (!open) {
        // no reply composer on a finished riddle
    } else if (me.value == null) {
        // Reply tap needs an account: don't leave it inert.
        Text("Войдите, чтобы ответить", color = accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { Nav.clear(); currentTab.value = 4 }.padding(vertical = 6.dp))
    } else if (isAuthor) {
        Text("Это ваша загадка: отвечайте слушателям в их ветках и отмечайте ответы ✅ угадал / ✖ не угадал. Первая отметка «угадал» откроет ваш ответ всем.",
            color = haze, fontSize = 13.sp, lineHeight = 18.sp)
    } else if (!mark.optBoolean("heard")) {
        // Before the song was heard, explain instead of silently hiding the answer field.
        Text("Сначала послушайте песню хотя бы 30 секунд — кнопка ▶ выше. Потом здесь появится поле ответа.",
            color = RGold, fontSize = 14.sp, lineHeight = 19.sp)
    } else {
        Column {
            Text("Ваш ответ", color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Input is cut to maxLen characters on every change, so pasted text longer than the
            // limit is silently shortened.
            RField(draft.value, { draft.value = it.take(maxLen) }, "Ваша догадка…",
                Modifier.padding(top = 6.dp))
            // The button stays disabled for an empty or whitespace-only draft.
            RBtn("Ответить", enabled = draft.value.isNotBlank()) {
                // The lambda that clears the draft goes to actOnRiddle together with the success
                // message, so the field is not cleared at tap time. Whether the text is kept after
                // a failed post depends on when actOnRiddle calls it.
                actOnRiddle(scope, context, riddleId, detail, error, "Ответ отправлен", { draft.value = "" }) {
                    riddleScreenPost(riddleId, draft)
                }
            }
        }
    }
    // The story and similar prompts only set ask to a key string, and they appear only while the
    // riddle is open.
    if ((isAuthor || isAdmin) && open) {
        FlowRow(Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // width(0.dp) with weight(1f) on both buttons splits the row's width evenly between
            // them, whatever their label lengths.
            RGhostBtn("Рассказать историю", modifier = Modifier.width(0.dp).weight(1f)) { ask.value = "story" }
            RGhostBtn("Хотите услышать новые произведения?", modifier = Modifier.width(0.dp).weight(1f)) { ask.value = "similar" }
        }
    }
    // The count is roots.size, so only top-level replies are counted. With no roots the suffix is
    // left out rather than shown as zero.
    Text("Ответы" + (if (roots.isNotEmpty()) " · ${roots.size}" else ""),
        color = paper, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(top = 22.dp, bottom = 4.dp))
    // The empty message depends on open: it invites a first reply while the riddle runs and
    // reports no replies once it has ended.
    if (roots.isEmpty()) Text(if (open) "Пока никто не ответил — будьте первым." else "Ответов не было.", color = haze2, fontSize = 14.sp)
}
