/*
 * Starts a reply to a message and sets editing to null, the reverse of EditHandler, which clears
 * the reply.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.chat.Msg

internal class ReplyHandler(
    private val replyTo: MutableState<Msg?>,
    private val editing: MutableState<Msg?>,
) : (Msg) -> Unit {
    override fun invoke(it: Msg) {
        setReplyTo(replyTo, it)
        setEditing(editing, null)
    }
}
