package ru.dravitix.app.player

import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

/** Отправить серверу отметку о запуске трека. */
internal suspend fun PlayTrackPlay(t: Track) {
    // Not wrapped in runCatching, so a failed post reaches the caller.
    Api.post("/api/tracks/${t.id}/play")
}
