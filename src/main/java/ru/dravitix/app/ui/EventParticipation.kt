/*
 * Renders the participation section of an event card inside a lazy list, choosing what to show
 * from the signed-in user, the author flag in mine and the stage string. The withdraw and submit
 * actions both go through eventScreenAct with the same scope, ctx, id, dataState, errState and a
 * success message, plus a block that makes the request. pickState is owned by the caller and
 * toggles between the single join button and the track list, so it survives recomposition of this
 * item.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.str

// Participation card: login prompt, own entries and the song picker.
@Composable
internal fun LazyItemScope.EventItemContent(
    mine: JSONObject?,
    detail: JSONObject,
    stage: String,
    meState: State<Me?>,
    scope: CoroutineScope,
    ctx: Context,
    id: Int,
    dataState: MutableState<JSONObject?>,
    errState: MutableState<String?>,
    own: Set<Int>,
    pickState: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(top = 18.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(ink1).padding(14.dp),
    ) {
        Text("Ваше участие", color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // No signed-in user: the prompt calls Nav.clear() before setting currentTab to 4.
        if (meState.value == null) {
            Text("Войдите — песни подают авторы с подтверждённым профилем Suno",
                color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp)
                    .clickable { Nav.clear(); currentTab.value = 4 })
        } else if (mine != null && mine.optBoolean("author")) {
            // The rest of this branch runs only when mine is present and its author flag is true.
            val entries = objs(mine.optJSONArray("entries"))
            // A missing max_entries defaults to 1, so one entry per author is allowed.
            val maxEntries = detail.optInt("max_entries", 1)
            for (e in entries) {
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("✓ " + e.str("title"), color = paper, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The withdraw link appears only while stage is "submit"; in other stages the
                    // entry is listed read-only.
                    if (stage == "submit") Text("Забрать", color = haze, fontSize = 13.sp,
                        modifier = Modifier.clickable {
                            eventScreenAct(scope, ctx, id, dataState, errState, "Песня снята с ивента") {
                                // A missing track_id reads as 0 through optInt.
                                eventWithdraw(id, e.optInt("track_id"))
                            }
                        }.padding(6.dp))
                }
            }
            when {
                // Branch order matters: "soon" wins first, then the limit check runs for every
                // other stage. With stage "vote", one entry and max 1 the limit text shows; with
                // zero entries the next branch renders nothing.
                stage == "soon" -> Text(
                    "Приём песен откроется ${fmtDt(detail.optDouble("submit_from"))}.",
                    color = haze, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                // With max_entries 2 and one entry, this is false and a "submit" stage falls
                // through to the picker; a max of 0 or less always shows this text.
                entries.size >= maxEntries -> Text(
                    "Вы уже участвуете — больше песен от автора нельзя.",
                    color = haze, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                stage != "submit" -> {}
                else -> {
                    // Tracks whose id is in own are dropped, so an already-submitted track is not
                    // offered again.
                    val tracks = objs(mine.optJSONArray("tracks")).filter { it.optInt("id") !in own }
                    if (tracks.isEmpty()) {
                        Text("Подходит своя песня в каталоге с загруженным файлом — у вас такой пока нет.",
                            color = haze, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                    } else if (!pickState.value) {
                        // Setting pickState recomposes this item into the track list below.
                        Text("🎵 Участвовать своей песней",
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
                                .clip(RoundedCornerShape(50)).background(accent)
                                .clickable { pickState.value = true }
                                .padding(vertical = 10.dp))
                    } else {
                        // Example: max 1 gives "одна от автора", max 3 gives "до 3 от автора".
                        val how = if (maxEntries == 1) "одна от автора" else "до $maxEntries от автора"
                        Text("Выберите песню ($how):", color = haze, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 8.dp))
                        for (t in tracks) {
                            Text(t.str("title"), color = paper, fontSize = 15.sp,
                                modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp)).background(ink2).clickable {
                                        // The list collapses before the request starts, whatever
                                        // its outcome.
                                        pickState.value = false
                                        eventScreenAct(scope, ctx, id, dataState, errState, "Песня в ивенте!") {
                                            eventSubmit(id, t.optInt("id"))
                                        }
                                    }.padding(12.dp))
                        }
                        // Cancelling only resets pickState; no request is made.
                        Text("Отмена", color = haze, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 6.dp)
                                .clickable { pickState.value = false }.padding(6.dp))
                    }
                }
            }
        } else {
            // Reached when signed in but mine is null or its author flag is false.
            Text("Песни подают авторы с подтверждённым профилем Suno — подтвердить можно в «Кабинете».",
                color = haze, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
