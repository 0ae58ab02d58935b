/*
 * Fetches the next page of polls for tab t, using the loaded item count as the offset. It appends
 * only unseen messages, and only if the list is unchanged.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.ChatFound
import ru.dravitix.app.chat.Msg

/** Догружает следующую страницу опросов без дублей и снимает флаг загрузки. */
internal class PollsDialogLoadMore(
    private val t: String,
    private val f: ChatFound,
    private val page: MutableState<ChatFound?>,
    private val tab: MutableState<String>,
    private val more: MutableState<Boolean>
) {
    suspend fun CoroutineScope.invoke() {
        // A failed request is swallowed, and the page is left as it was.
        val result = runCatching { Chat.polls(t, f.items.size) }
        if (result.isSuccess) {
            val found1 = result.getOrThrow()
            // The identity check drops the result if another load or a tab switch has replaced
            // page since f was captured.
            if (page.value === f && tab.value == t) {
                val items = f.items
                val collection = ArrayList<Msg>()
                // The nested scan skips ids already loaded, e.g. loaded 1,2,3 plus fetched 3,4
                // appends just 4.
                outer@ for (msg in found1.items) {
                    for (msg1 in f.items) {
                        if (msg1.id == msg.id) continue@outer
                    }
                    collection.add(msg)
                }
                page.value = found1.copy(items = items + collection)
            }
        }
        // The flag is reset in every case: after a success, a failure, or a discarded result.
        more.value = false
    }
}
