/*
 * Sends a null option to withdraw the vote, passing any returned poll to onChange.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Poll

internal suspend fun withdrawPollVote(m: Msg, p: Poll, onChange: (Poll) -> Unit) {
    Chat.pollVote(m.copy(poll = p), null)?.let(onChange)
}
