/*
 * Runs Chat.jumpToMsg for a message id inside act on the held scope and context.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.chat.Chat

internal class JumpHandler(
    private val ctx: Context,
    private val findJump: MutableState<Int?>,
    private val scope: CoroutineScope
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        act(scope, ctx) {
            // A non-null result from jumpToMsg goes to setFindJump; a null result shows a short
            // toast saying the poll is no longer available.
            Chat.jumpToMsg(id)?.let { setFindJump(findJump, it) }
                ?: Toast.makeText(ctx, "Это голосование больше недоступно", Toast.LENGTH_SHORT).show()
        }
    }
}
