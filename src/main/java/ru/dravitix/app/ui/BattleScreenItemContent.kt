/*
 * Renders a battle's two entries as equal-width columns in one row. Each column shows a
 * placeholder when its side is missing, and otherwise shows a cover, a play button, the title, the
 * author and an optional vote button. The side keys "a" and "b" link each column to the battle's
 * winner field and to the vote field in voting. Play starts the shared queue at this entry's
 * position in sides. Voting goes through battleScreenAct with the state holders, so its outcome
 * lands in dataState and errState.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub

/** Both sides of a battle next to each other, each with cover, play button and voting control. */
@Composable
internal fun BattleScreenItemContent(
    sideA: JSONObject?,
    sideB: JSONObject?,
    battle: JSONObject?,
    voting: JSONObject?,
    scope: CoroutineScope,
    context: Context,
    id: Int,
    queue: List<Track>,
    sides: List<JSONObject>,
    dataState: MutableState<JSONObject?>,
    errState: MutableState<String?>,
) {
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Pairing each key with its side lets both columns share one body. The key is what
            // gets compared with winner and vote, so "a" must stay with sideA.
            for ((s, t) in listOf("a" to sideA, "b" to sideB)) {
                Column(Modifier.weight(1f)) {
                    // A missing side gets a square box with the same corners and background as a
                    // cover, so the two columns stay the same height.
                    if (t == null) Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)).background(ink2), contentAlignment = Alignment.Center) { Text("ждём\nсоперника", color = haze2, textAlign = androidx.compose.ui.text.style.TextAlign.Center) } else {
                        Box(contentAlignment = Alignment.TopStart) {
                            // Tapping the cover opens the song by its id. optInt yields 0 when the
                            // id is absent.
                            AsyncImage(abs(str(t, "cover")), null, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)).background(ink2).clickable { Nav.song(t.optInt("id")) }, contentScale = ContentScale.Crop)
                            // The start index is where t sits in sides, so playback begins on this
                            // side's track in queue.
                            Box(Modifier.align(Alignment.BottomEnd).padding(8.dp).size(42.dp).clip(CircleShape).background(accent).clickable { Hub.playQueue("Батл", queue, sides.indexOf(t)) }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.PlayArrow, "Слушать", tint = Color.White) }
                        }
                        // battle is forced non-null here, so any shown side needs a battle. For
                        // example, winner "b" puts the trophy only on the second column.
                        Spacer(Modifier.height(6.dp)); val isWinner = (str(battle!!, "winner") == s)
                        Text((if (isWinner) "🏆 " else "") + str(t, "title"), color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 3)
                        Text(str(t, "author"), color = accent, fontSize = 13.sp, modifier = Modifier.clickableNoRipple { Nav.author(str(t, "handle")) })
                        // The vote control appears only when voting exists and its can_vote flag
                        // is true.
                        if (voting != null && voting!!.optBoolean("can_vote")) {
                            val voted = (str(voting, "vote") == s); Spacer(Modifier.height(8.dp))
                            // The button is disabled once this side holds the vote. Otherwise it
                            // hands castVote(id, s) and the confirmation text to battleScreenAct.
                            Text(if (voted) "✓ Ваш голос" else "Голосовать", color = if (voted) Color.White else paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(if (voted) accent else ink2).clickable(enabled = !voted) { battleScreenAct(scope, context, id, dataState, errState, "Голос учтён") { castVote(id, s) } }.padding(vertical = 9.dp))
                        }
                    }
                }
            }
        }
}
