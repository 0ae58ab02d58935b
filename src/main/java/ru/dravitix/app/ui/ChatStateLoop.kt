/*
 * Keeps chat data fresh with two loops that run until the scope is cancelled: a launched child
 * polls Chat every 3 s, and the caller refreshes state.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dravitix.app.chat.Chat

class ChatStateLoop {
    suspend fun CoroutineScope.run() {
        launch {
            delay(3000)
            while (true) {
                Chat.poll()
                delay(3000)
            }
        }
        // The first refresh runs before any delay, so the typing check reads fetched state.
        Chat.stateOnce(true)
        while (true) {
            // Пока кто-то печатает, состояние запрашивается чаще
            val iv = if (Chat.state.value.typing.isNotEmpty()) 2000L else 6000L
            delay(iv)
            Chat.stateOnce(true)
        }
    }
}
