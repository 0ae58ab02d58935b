/*
 * Renders a text button that uploads the current lyrics for the given id and navigates back once
 * the upload succeeds. The saving flag is set before the coroutine starts, and it both disables
 * the button and swaps its label, so a second tap cannot start a parallel save.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.dravitix.app.net.Author

// Saves the edited lyrics; the button is disabled while there is no text or a save is running.
@Composable
internal fun EditLyricsSaveButton(scope: CoroutineScope, id: Int, context: Context, lyrics: MutableState<String?>, saving: MutableState<Boolean>) {
    TextButton(
        onClick = {
            lyrics.value?.let { t ->
                saving.value = true
                scope.launch {
                    // runCatching also catches CancellationException, so onFailure rethrows it to
                    // keep coroutine cancellation working, and any other error is shown as a toast
                    // with its message.
                    runCatching { Author.setLyrics(id, t) }
                        .onSuccess {
                            toast(context, "Текст сохранён — подсветку строк караоке пересчитаем")
                            Nav.back()
                        }
                        .onFailure { it -> if (it is CancellationException) throw it; toast(context, it.message) }
                    // Cleared after success and after an ordinary failure, so the button becomes
                    // enabled again.
                    saving.value = false
                }
            }
        },
        enabled = (lyrics.value != null) && !saving.value
    ) {
        Text(
            text = if (saving.value) "Сохраняем…" else "Сохранить",
            color = Accent,
            fontWeight = FontWeight.Bold
        )
    }
}
