package ru.dravitix.app.chat

import org.json.JSONObject
import ru.dravitix.app.net.Api

/** Cancel the typing indicator. Best-effort. */
internal suspend fun sendTypingOff() {
    runCatching {
        // Same endpoint as sendTyping; only the on=0 query flag differs.
        Api.call("/api/chat/typing?on=0", "POST", Api.json(JSONObject()))
    }
}
