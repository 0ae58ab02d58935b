/*
 * Rebuilds the paged list so that the entry whose id matches m.id takes only body and edited from
 * nm. All other fields and entries stay as they were.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.chat.ChatFound
import ru.dravitix.app.chat.Msg

/** Колбэк правки сообщения: переносим текст и отметку правки в постраничную ленту. */
internal class PollsDialogMsgUpdate(private val page: MutableState<ChatFound?>, private val m: Msg) : (Msg) -> Unit {
    override fun invoke(nm: Msg) {
        val found = page.value
        // With no page loaded, the edit is ignored.
        if (found != null) {
            val items = found.items
            val collection = ArrayList<Msg>()
            for (item in items) {
                val msg1 = if (item.id == m.id) item.copy(body = nm.body, edited = nm.edited) else item
                collection.add(msg1)
            }
            page.value = found.copy(items = collection)
        }
    }
}
