/*
 * Asks Chat for a message near the given day and stores its id as the jump target, or shows a
 * short toast when Chat returns null.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.dravitix.app.chat.Chat

internal suspend fun jumpToDay(
    day: String,
    ctx: Context,
    jumpId: MutableState<Int?>,
) {
    val near = Chat.jumpTo(day)
    if (near != null) chatScreenSetJumpId(jumpId, near) else Toast.makeText(ctx, "В этот день сообщений нет", Toast.LENGTH_SHORT).show()
}
