/*
 * Renders one row of an event's entry list from the entry JSON at a given index, read alongside
 * the event JSON d. The class holds the shared inputs for every row: the event stage, the user's
 * vote and own-entry id sets, the play queue, and state holders. Each call to invoke builds one
 * row: a place column when the event is closed, the cover, the title and author, then a vote
 * control and a play button that depend on stage, sign-in and withdrawal. Click handlers are
 * remembered on their inputs so recomposition reuses them.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

class EventItemContent(
    private val items: List<JSONObject>,
    private val d: JSONObject,
    private val stage: String,
    private val myVotes: Set<Int>,
    private val own: Set<Int>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val id: Int,
    private val queue: List<Track>,
    private val meState: State<Me?>,
    private val dataState: MutableState<JSONObject?>,
    private val errState: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items, or get throws.
        val e: JSONObject = items.get(index) as JSONObject
        // optInt yields 0 when "id" is missing, so such entries share id 0 in the vote and own
        // sets.
        val eid: Int = e.optInt("id")
        val gone: Boolean = e.optBoolean("gone")
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Companion.CenterVertically) {
            // Place defaults to 0; any value above 0 is shown as a number. For example, place 3
            // with prize true gives the prefix symbol plus "3" in Gold, and place 0 gives a dash
            // in haze.
            val place: Int = e.optInt("place", 0)
            if (d.optBoolean("closed")) {
                Text(text = (if (place > 0) (if (e.optBoolean("prize")) "\uD83C\uDFC6" else "") + place else "—"), modifier = Modifier.width(44.dp), color = (if (e.optBoolean("prize")) Gold else haze), fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
            }
            val cover: String? = abs(str(e, "cover"))
            // Keyed on eid, so the same handler survives recomposition until the row shows a
            // different entry.
            val eventScreenImageClick = remember(eid) { EventScreenImageClick(eid) }
            AsyncImage(model = cover, contentDescription = null, modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(ink2).clickableNoRipple(eventScreenImageClick), contentScale = ContentScale.Companion.Crop)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                MarqueeText(str(e, "title"), color = (if (gone) haze2 else paper), fontSize = 15.sp, fontWeight = FontWeight.Companion.SemiBold)
                // Keyed on the JSON object itself, so a fresh object from a reload builds a new
                // handler.
                val eventScreenAuthorClick = remember(e) { EventScreenAuthorClick(e) }
                Text(str(e, "author"), modifier = Modifier.clickableNoRipple(eventScreenAuthorClick), color = haze, fontSize = 13.sp, maxLines = 1)
                // isNull is true for both a missing key and JSON null, so the vote count appears
                // only on closed events with a real value.
                if (d.optBoolean("closed") && !e.isNull("votes")) {
                    Text(fmtVotes(e.optDouble("votes")), color = haze2, fontSize = 12.sp, fontFamily = mono)
                }
                if (gone) Text("снята автором", color = haze2, fontSize = 12.sp)
            }
            // Voting is only offered while signed in, during the vote stage, for entries that are not the user's own
            if (stage == "vote" && meState.value != null && !gone) {
                // voted sets the label, the colours and one of the remember keys for the handler.
                val voted: Boolean = myVotes.contains(eid)
                if (!own.contains(eid)) {
                    // Because voted is a key, a change in myVotes rebuilds the action with the new
                    // flag; dataState and errState are passed in so the action can write back its
                    // result or error.
                    val eventScreenVoteClick = remember(scope, ctx, id, voted, eid) { VoteTapAction(voted, id, eid, scope, ctx, dataState, errState) }
                    Text(if (voted) "✓ Голос" else "Голос", modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(50)).background(if (voted) accent else ink2).clickable(onClick = eventScreenVoteClick).padding(horizontal = 12.dp, vertical = 7.dp), color = (if (voted) Color.Companion.White else paper), fontSize = 13.sp, fontWeight = FontWeight.Companion.SemiBold)
                } else {
                    Text("ваша", modifier = Modifier.padding(end = 8.dp), color = haze2, fontSize = 12.sp)
                }
            }
            // Withdrawn entries get neither a vote control nor a play button.
            if (!gone) {
                // Rebuilt when the queue or entry id changes, so playback starts from the current
                // queue.
                val eventScreenQueueClick = remember(queue, eid) { PlayQueueAction(queue, eid) }
                Box(modifier = Modifier.size(38.dp).clip(CircleShape).background(accent).clickable(onClick = eventScreenQueueClick), contentAlignment = Alignment.Companion.Center) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "Слушать", tint = Color.Companion.White)
                }
            }
        }
    }
}
