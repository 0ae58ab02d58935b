package ru.dravitix.app.chat

import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.dravitix.app.net.Api

/** Saves the last seen message id to server prefs `rc_seen` after a 2 s delay. Errors are ignored. */
internal suspend fun saveSeen(id: Int) {
    // Cancelling the coroutine during this wait throws, so nothing is saved.
    delay(2000)
    runCatching {
        Api.call("/api/me/prefs", "PUT",
            Api.json(JSONObject().put("prefs", JSONObject().put("rc_seen", id.toString()))))
    }
}
