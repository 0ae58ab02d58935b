/*
 * Draws one riddle post as a card in a lazy list, with its replies indented below and, when
 * allowed, a reply form. The post is read from ps by index, and its replies come from byParent
 * keyed by the post id. Button handlers are action objects that share busy and error state with
 * the caller. replyTo and replyText are shared by every item, so only the post whose id matches
 * replyTo shows the open form.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * it indexes ps, while open, isAuthor and admin decide which controls each post and reply offers.
 */
@Composable
internal fun LazyItemScope.RiddleItem(it: Int, ps: List<JSONObject>, open: Boolean, isAuthor: Boolean, myUid: Int, authorUid: Int, winner: JSONObject?, admin: Boolean, scope: CoroutineScope, ctx: Context, id: Int, byParent: Map<Int, List<JSONObject>>, busy: MutableState<JSONObject?>, error: MutableState<String?>, replyTo: MutableIntState, MAX_LEN: Int, replyText: MutableState<String>) {
    // While the riddle is open, the author and the post's own writer may reply in its thread
    val p = ps[it]; val pid = p.optInt("id"); val canReply = open && (isAuthor || p.optInt("uid") == myUid)
    Column(Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ink1).padding(12.dp)) {
        // The winner mark compares the winner's pid with this post id. Verdict controls need an
        // open riddle and the author, and hiding needs the author or an admin. Replies below get
        // the same flags, but never for replies written by the author.
        RPost(p, authorUid, winner?.optInt("pid") == pid, isAuthor && open, isAuthor || admin, VerdictSelected(id, pid, scope, ctx, busy, error), HidePostAction(id, pid, scope, ctx, busy, error))
        (byParent[pid] ?: emptyList()).sortedBy { reply -> reply.optInt("id") }.forEach { r -> val rid = r.optInt("id"); Box(Modifier.padding(start = 18.dp, top = 8.dp)) { RPost(r, authorUid, winner?.optInt("pid") == rid, isAuthor && open && r.optInt("uid") != authorUid, (isAuthor || admin) && r.optInt("uid") != authorUid, AnswerVerdictSelected(id, rid, scope, ctx, busy, error), HideAnswerAction(id, rid, scope, ctx, busy, error)) } }
        // Send stays disabled while the text is blank. Tapping the link sets replyTo to this pid,
        // which moves the single open form here from any other post.
        if (canReply) { if (replyTo.intValue == pid) Column(Modifier.padding(start = 18.dp, top = 8.dp)) { RField(replyText.value, ReplyTextLimiter(MAX_LEN, replyText), "Ответ в ветке…"); Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { RBtn("Отправить", replyText.value.isNotBlank(), SendReplyAction(replyText, replyTo, id, pid, scope, ctx, busy, error)); Text("Отмена", Modifier.padding(top = 18.dp).clickable(onClick = ClearReplyTo(replyTo)), color = haze, fontSize = 14.sp) } } else Text("↩ Ответить в ветке", Modifier.padding(start = 18.dp, top = 8.dp).clickable(onClick = ReplyToPost(pid, replyTo, replyText)).padding(vertical = 4.dp), color = haze, fontSize = 13.sp) }
    }
}
