/*
 * Saves whether a profile's card is shown on the author page, announces the result or the error in
 * a toast labelled with `h`, then clears `busy`.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.SunoProfile

suspend fun shownCardToggle(
    profile: SunoProfile,
    on: Boolean,
    context: Context,
    h: String,
    busy: MutableState<String?>,
) {
    runCatching { Author.setShown(profile.handle, on) }
        .onSuccess {
            toast(context, if (on) "$h — показывается на странице автора" else "$h — скрыт со страницы автора")
        }
        .onFailure {
            // Falls back to a fixed text when the exception carries no message.
            toast(context, it.message ?: "Не удалось сохранить — проверьте связь")
        }
    busy.value = null
}
