/*
 * Requests a challenge for the typed handle and stores the returned pair in code, or the failure
 * message in err; busy is cleared either way.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Author

internal suspend fun becomeAuthorChallenge(
    handle: MutableState<String>,
    code: MutableState<Pair<String, String>?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { Author.challenge(handle.value) }
        .onSuccess { (h, c) -> code.value = h to c }
        .onFailure { err.value = it.message }
    busy.value = false
}
