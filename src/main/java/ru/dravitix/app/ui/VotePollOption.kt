/*
 * Sends the chosen option index for the message's poll and passes any returned poll to onChange.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Poll

internal suspend fun votePollOption(m: Msg, p: Poll, i: Int, onChange: (Poll) -> Unit) {
    Chat.pollVote(m.copy(poll = p), i)?.let(onChange)   // опрос вернёт сам → колбэк перерисует
}
