/*
 * Closes the poll in a copy of m that holds p instead of its own poll, and reports the resulting
 * poll to onChange unless the close returns null.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Poll

/** Закрывает опрос и передаёт полученный опрос в [onChange]. */
internal class PollViewClose(private val m: Msg, private val p: Poll, private val onChange: (Poll) -> Unit) {
    suspend operator fun invoke() {
        val poll = Chat.pollClose(m.copy(poll = p))
        if (poll != null) {
            onChange(poll)
        }
    }
}
