package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.ChatFound

/**
 * Постраничная догрузка поиска по кнопке «Показать ещё»: запрашивает
 * следующую порцию со смещением по числу уже найденных и дописывает
 * к выдаче только сообщения, которых в ней ещё нет.
 */
internal suspend fun loadMoreSearch(
    query: String,
    f: ChatFound,
    found: MutableState<ChatFound?>,
    more: MutableState<Boolean>
) {
    // Failures are dropped silently and found is left unchanged.
    runCatching { Chat.search(query.trim(), f.items.size) }
        .onSuccess { next ->
            // Ответ применяется, только если выдача за время запроса не сменилась
            if (found.value === f) {
                // Items already shown are skipped by id.
                found.value = next.copy(
                    items = f.items + next.items.filter { m -> f.items.none { it.id == m.id } }
                )
            }
        }
    // Reset on success and on failure alike.
    more.value = false
}
