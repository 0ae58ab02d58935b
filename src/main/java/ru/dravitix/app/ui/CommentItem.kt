/*
 * Renders one comment row in a lazy list. It takes the comment at the given index and binds its
 * react, edit, delete and report callbacks to that comment. Edit and delete also get the parent id
 * and the shared comments state, which they reload after their requests.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.auth.Me

class CommentItem(
    private val items: List<Cmt>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val comments: MutableState<List<Cmt>?>,
    private val id: Int,
    private val me: State<Me?>,
) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        val cmt = items[index]
        // mine depends only on me holding a non-null user, not on any field of cmt; an index
        // outside items throws before the row is built.
        CommentRow(cmt = cmt, mine = me.value != null, onReact = commentReactionHandler(cmt, comments, scope, ctx), onSaveEdit = EditCommentLambda(cmt, id, comments, scope, ctx), onDelete = DeleteCommentLambda(cmt, id, comments, scope, ctx), onReport = ReportCommentLambda(cmt, ctx, scope))
    }
}
