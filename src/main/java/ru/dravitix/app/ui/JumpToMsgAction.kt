/*
 * Resolves id through Chat.jumpToMsg and puts the resulting message id into findJump.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.dravitix.app.chat.Chat

class JumpToMsgAction(
    private val id: Int,
    private val ctx: Context,
    private val findJump: MutableState<Int?>
) {
    suspend fun run() {
        val msgId = Chat.jumpToMsg(id)
        // If the result is null, findJump keeps its old value and a toast says the poll is no
        // longer available.
        if (msgId != null) {
            findJump.value = msgId
        } else {
            Toast.makeText(ctx, "Это голосование больше недоступно", Toast.LENGTH_SHORT).show()
        }
    }
}
