/*
 * Runs riddle actions from the screen: act launches the request, reloads the riddle into d, clears
 * err, then optionally toasts and navigates back. FinishRiddleButton wires a text button to the
 * finish request through act, after clearing ask.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api

// Запускает действие над загадкой; ошибка попадает в err, сообщение done показывается при успехе
internal fun act(
    scope: CoroutineScope,
    context: Context,
    id: Int,
    d: MutableState<JSONObject?>,
    err: MutableState<String?>,
    done: String?,
    back: Boolean? = null,
    block: suspend () -> Unit,
) {
    scope.launch {
        try {
            // If block throws, its message goes to err and the reload, toast and navigation are
            // skipped.
            block()
            riddleScreenLoad(id, d, err)
            err.value = null
            if (done != null) Toast.makeText(context, done, Toast.LENGTH_SHORT).show()
            // Only an explicit true navigates back; the default null stays on the screen.
            if (back == true) Nav.back()
        } catch (e: Exception) { err.value = e.message }
    }
}

// Кнопка «завершить загадку»: сбрасывает вопрос и отправляет POST /api/riddles/{id}/finish
@Composable
internal fun FinishRiddleButton(
    scope: CoroutineScope,
    context: Context,
    id: Int,
    ask: MutableState<String?>,
    d: MutableState<JSONObject?>,
    err: MutableState<String?>,
    label: @Composable RowScope.() -> Unit,
) {
    // Remembered per scope, context and id; ask, d and err are captured from the first composition
    // with those keys.
    val onClick = remember(scope, context, id) {
        {
            ask.value = null
            act(scope, context, id, d, err, "Загадка завершена", block = {
                Api.call("/api/riddles/$id/finish", "POST", Api.json(JSONObject()))
            })
        }
    }
    TextButton(onClick, content = label)
}
