/*
 * Draws a battle's vote area: a VoteBar built from the a and b values in the battle's votes
 * object, an optional "both" vote button, and a caption counting both-votes. The button appears
 * only when m is present and its can_vote flag is true. Tapping it sends castVote(id, "both")
 * through battleScreenAct, together with the shared data and err states. Once m's vote reads
 * "both", the button changes to a tinted confirmation that no longer responds to taps.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.str
import android.content.Context

@Composable
internal fun BattleVoteSection(b: JSONObject, m: JSONObject?, scope: CoroutineScope, ctx: Context, id: Int, data: MutableState<JSONObject?>, err: MutableState<String?>) {
    val votes = b.optJSONObject("votes")
    Spacer(Modifier.height(14.dp))
    // If the votes object is missing, or a or b is absent or not numeric, that side gets 0.0.
    VoteBar(votes?.optDouble("a", 0.0) ?: 0.0, votes?.optDouble("b", 0.0) ?: 0.0)
    if (m != null) {
        if (m.optBoolean("can_vote")) {
            // votedBoth sets the label, background, text color and whether the button reacts to
            // taps.
            val votedBoth = str(m, "vote") == "both"
            Spacer(Modifier.height(10.dp))
            Text(
                text = if (votedBoth) {
                    "✓ Ваш голос: нравятся обе"
                } else {
                    "Нравятся обе — по ½ голоса"
                },
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(if (votedBoth) {
                    Color(4294828103L).copy(alpha = 0.18f)
                } else {
                    ink2
                }).clickable(!votedBoth, null, null, {
                    battleScreenAct(scope, ctx, id, data, err, "Голос учтён: по ½ каждой песне", suspend { castVote(id, "both") })
                }).padding(vertical = 9.dp),
                color = if (votedBoth) {
                    Color(4294828103L)
                } else {
                    paper
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
    // This count is read independently of m, so the caption also shows for a viewer who cannot
    // vote. A count of zero or a missing count hides it.
    val bothCount = votes?.optInt("both") ?: 0
    if (bothCount > 0) {
        Text(
            text = "«Нравятся обе»: " + bothCount + " — каждой песне по ½",
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = haze2,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
