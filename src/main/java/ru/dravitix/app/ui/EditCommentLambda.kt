/*
 * Callback that takes the edited text and sends it as the body field of a PUT for one comment. It
 * then reloads the comments for id so the shared state shows the saved text.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import ru.dravitix.app.net.Api

class EditCommentLambda(
    private val comment: Cmt,
    private val id: Int,
    private val comments: MutableState<List<Cmt>?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
) : (String) -> Unit {
    override fun invoke(body: String) {
        act(scope, ctx) {
            // The text is sent as given; an empty string goes out unchanged.
            Api.call("/api/comments/${comment.id}", "PUT", Api.json(JSONObject().put("body", body)))
            loadComments(id, comments)
        }
    }
}
