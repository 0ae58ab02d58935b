/*
 * Renders the header item of the event's lazy song list, taking its wording from the event's
 * closed flag and its stage. The invoke composable reads the signed-in user from meState, so
 * Compose recomposes it and swaps the vote counter and the sign-in prompt when that state changes.
 * It reads rows through its Ref during composition, so the empty notice reflects whatever list the
 * caller last stored there.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ru.dravitix.app.auth.Me

// Header of the event's song list: stage title and note, vote counter or sign-in prompt, empty-list notice.
internal class EventScreenItemContent(
    private val d: JSONObject,
    private val stage: String,
    private val vpu: Int,
    private val myVotes: Set<Int>,
    private val rows: Ref.ObjectRef<List<JSONObject>>,
    private val meState: State<Me?>,
) {
     @Composable
     operator fun invoke(scope: LazyItemScope) {
                            // Branch order matters: a closed event shows results whatever its
                            // stage, then "done", then "vote", and every other stage falls to the
                            // pre-vote wording with the submit_until time.
                            val (band, note) = when {
                                d.optBoolean("closed") -> "Итоги" to "Места — по голосам слушателей. 🏆 — призёры: им начислены призовые броски монетки."
                                stage == "done"        -> "Песни ивента" to "Голосование закончилось — итоги появятся через минуту."
                                stage == "vote"        -> "Слушайте и голосуйте" to
                                    "У вас ${plural(vpu, "голос","голоса","голосов")} — отдайте их разным песням. Голосовать можно за песню, которую слушали хотя бы 30 секунд. Счёт скрыт до конца голосования, голос можно забрать. Песни стоят в случайном порядке."
                                else                    -> "Уже участвуют" to "Послушать можно уже сейчас; голосование начнётся ${fmtDt(d.optDouble("submit_until"))}."
                            }
                            Text(band, color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold ,modifier = Modifier.padding(top = 22.dp)); 
                            Text(note,color = haze, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
                            // Vote counter for signed-in users, sign-in prompt for guests
                            if (stage == "vote" && meState.value != null)
                                // Counts the votes held in myVotes against vpu, e.g. two votes
                                // with vpu 3 shows "2 из 3".
                                Text("Отдано голосов: ${myVotes.size} из $vpu", color = Gold, fontSize = 13.sp, fontFamily = mono)
                            if (stage == "vote" && meState.value == null)
                                // A tap clears the navigation stack and then sets currentTab to 4.
                                Text("Войдите, чтобы голосовать", color = accent, fontSize = 14.sp,
                                    modifier = Modifier.clickable { Nav.clear(); currentTab.value = 4 }.padding(vertical = 4.dp))
                            // Stages "soon" and "submit" invite the first submission, while any
                            // other stage says the event has no songs.
                            if (rows.element.isEmpty())
                                Text(if (stage == "soon" || stage == "submit") "Песен пока нет — станьте первым." else "В этом ивенте нет песен.", color = haze, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp)) ; 
    }
}
