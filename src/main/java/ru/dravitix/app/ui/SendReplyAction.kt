/*
 * Posts a reply to riddle id in thread pid through actOnRiddle, then clears the reply text and
 * resets the reply target to 0 in the after step.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api

internal class SendReplyAction(
    private val replyTextState: MutableState<String>,
    private val replyToState: MutableIntState,
    private val id: Int,
    private val pid: Int,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val dState: MutableState<JSONObject?>,
    private val errState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        actOnRiddle(
            scope, ctx, id, dState, errState,
            confirm = null,
            after = { setReplyText(replyTextState, ""); setReplyTo(replyToState, 0) },
            work = {
                Api.call(
                    "/api/riddles/$id/posts",
                    "POST",
                    Api.json(JSONObject().put("body", getReplyText(replyTextState).trim()).put("thread", pid))
                )
            }
        )
    }
}
