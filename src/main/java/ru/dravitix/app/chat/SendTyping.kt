/*
 * Signals the server that the user is typing, using an empty-body POST.
 */
package ru.dravitix.app.chat

import org.json.JSONObject
import ru.dravitix.app.net.Api

/** Typing indicator. Best-effort. */
internal suspend fun sendTyping() {
    // Any exception from the call is caught and discarded.
    runCatching {
        Api.call("/api/chat/typing", "POST", Api.json(JSONObject()))
    }
}
