/*
 * Reloads the riddle into d and err at once and then every 15 seconds, looping until the calling
 * coroutine is cancelled.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Периодически перезагружать загадку каждые 15 секунд. */
internal suspend fun riddleScreenPoll(
    id: Int,
    d: MutableState<JSONObject?>,
    err: MutableState<String?>,
) {
    while (true) {
        riddleScreenLoad(id, d, err)
        delay(15_000)
    }
}
