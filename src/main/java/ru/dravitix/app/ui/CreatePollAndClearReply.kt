/*
 * Creates a poll through Chat, in reply to the current reply message if there is one, then clears
 * the reply target.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg

internal suspend fun createPollAndClearReply(
    question: String,
    options: List<String>,
    reply: Msg?,
    days: Int,
    replyTo: MutableState<Msg?>,
) {
    Chat.createPoll(question, options, reply?.id, days)
    chatScreenSetReplyTo(replyTo, null)
}
