/*
 * Submits h and k to Author.verify and reports the outcome: a verified profile toasts, goes back
 * one screen and sets Cabinet.view to "author", while a returned status or a failure message goes
 * to err.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Author

internal suspend fun becomeAuthorVerify(
    h: String,
    k: String,
    ctx: Context,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { Author.verify(h, k) }
        .onSuccess { st ->
            // A null status means the profile was verified
            if (st == null) {
                toast(ctx, "Профиль подтверждён — добро пожаловать в авторы!")
                Nav.back()
                Cabinet.view.value = "author"
            } else {
                err.value = st
            }
        }
        .onFailure { err.value = it.message }

    // Reset after either outcome.
    busy.value = false
}
