/*
 * Asks Chat for a message near the given message id and stores the result in findJump, or shows a
 * short toast when Chat returns null.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.dravitix.app.chat.Chat

internal suspend fun jumpToMessage(
    id: Int,
    ctx: Context,
    findJump: MutableState<Int?>,
) {
    val near = Chat.jumpToMsg(id)
    if (near != null) chatScreenSetFindJump(findJump, near) else Toast.makeText(ctx, "Это сообщение больше недоступно", Toast.LENGTH_SHORT).show()
}
