/*
 * Replaces the poll of the entry whose id matches m.id with np. It then publishes a fresh copy of
 * the paged list; other entries are copied unchanged.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.chat.ChatFound
import ru.dravitix.app.chat.Msg
import ru.dravitix.app.chat.Poll

/** Колбэк изменения опроса: заменяем опрос в постраничной ленте. */
internal class PollsDialogPollUpdate(private val page: MutableState<ChatFound?>, private val m: Msg) : (Poll) -> Unit {
    override fun invoke(np: Poll) {
        val found = page.value
        // With no page loaded, nothing is updated.
        if (found != null) {
            val items = found.items
            val collection = ArrayList<Msg>()
            for (item in items) {
                val msg1 = if (item.id == m.id) item.copy(poll = np) else item
                collection.add(msg1)
            }
            page.value = found.copy(items = collection)
        }
    }
}
