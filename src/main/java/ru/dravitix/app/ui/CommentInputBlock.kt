/*
 * Shows the comment entry area for a track: a sign-in prompt while no user is set, otherwise an
 * input whose send posts the comment through act with the given scope and context.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.auth.Me

@Composable
internal fun LazyItemScope.CommentInputBlock(
    scope: CoroutineScope,
    ctx: Context,
    id: Int,
    comments: MutableState<List<Cmt>?>,
    me: State<Me?>,
) {
    // Reading me.value here makes the block switch as soon as the user state changes.
    if (me.value == null) {
        Text("Войдите, чтобы написать комментарий", Modifier.clickableNoRipple { Nav.clear(); currentTab.value = 4 }, color = accent, fontSize = 14.sp)
    } else {
        CommentInput(onSend = { body -> act(scope, ctx) { postComment(id, body, comments) } })
    }
}
