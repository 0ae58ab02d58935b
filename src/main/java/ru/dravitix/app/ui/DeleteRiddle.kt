/*
 * Sends DELETE for a riddle; on success it toasts and navigates back, otherwise it toasts the
 * error message.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api

// Удаляет загадку и возвращается назад; при ошибке показывает её текст
internal suspend fun CoroutineScope.deleteRiddle(id: Int, context: Context) {
    // A reply that is not a JSONObject fails the cast and is toasted too; cancellation is
    // rethrown, not shown.
    runCatching { Api.call("/api/riddles/$id", "DELETE") as JSONObject }.onSuccess {
        Toast.makeText(context, "Загадка удалена", Toast.LENGTH_SHORT).show()
        Nav.back()
    }.onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
}
