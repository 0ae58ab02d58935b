/*
 * Sends a report on message m with the typed reason, then shows a confirmation toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg

class ReportMsgAction(
    private val m: Msg,
    private val ctx: Context,
    private val reason: MutableState<String>
) {
    suspend fun run() {
        val id = m.id
        // Surrounding whitespace is removed, and a blank reason is still sent.
        val r = reason.value.trim()
        Chat.report(id, r)
        Toast.makeText(ctx, "Жалоба отправлена", Toast.LENGTH_SHORT).show()
    }
}
