/*
 * Fetches the poll's voters for each option of a message into shared state.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg

internal suspend fun loadVoters(m: Msg, voters: MutableState<Map<Int, List<String>>?>) {
    voters.value = Chat.pollVoters(m.id)
}
