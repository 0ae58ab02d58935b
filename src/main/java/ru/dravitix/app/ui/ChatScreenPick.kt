/*
 * Shrinks a picked image on the IO dispatcher, sends it through Chat with the caption and optional
 * reply id, then clears the input and reply target; the sending flag is reset even when a step
 * throws.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg

// Сжимает выбранную картинку и отправляет её с подписью; флаг отправки снимается в любом случае.
internal suspend fun pickAndSend(caption: String, r: Msg?, ctx: Context, uri: Uri, input: MutableState<TextFieldValue>, replyTo: MutableState<Msg?>, sending: MutableState<Boolean>) {
    try {
        val bytes = withContext(Dispatchers.IO) { shrinkPhoto(ctx, uri) }
            ?: error("Не удалось открыть картинку")
        Chat.sendImage(bytes, caption, r?.id)
        // Reached only if sendImage returned normally, so after a failure the text and reply
        // target stay for a retry.
        input.value = TextFieldValue("")
        replyTo.value = null
    } finally { sending.value = false }
}
