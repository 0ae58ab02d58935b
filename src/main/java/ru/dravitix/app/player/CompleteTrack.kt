/*
 * Reports a fully played track to the server as completed.
 */
package ru.dravitix.app.player

import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

/** Доигранный трек → complete. */
suspend fun completeTrack(track: Track) {
    Api.post("/api/tracks/${track.id}/complete")
}
