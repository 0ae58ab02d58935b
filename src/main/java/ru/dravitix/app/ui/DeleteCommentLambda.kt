/*
 * Zero-argument callback that deletes one comment on the server, then reloads the comments for id
 * into the shared state, inside act with the given scope and context.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.net.Api

class DeleteCommentLambda(
    private val comment: Cmt,
    private val id: Int,
    private val comments: MutableState<List<Cmt>?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        act(scope, ctx) {
            Api.call("/api/comments/${comment.id}", "DELETE")
            // The reload runs after the DELETE returns, so the list shows the removal.
            loadComments(id, comments)
        }
    }
}
