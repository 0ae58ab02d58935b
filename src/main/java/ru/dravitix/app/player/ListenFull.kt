package ru.dravitix.app.player

import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

/** Полное прослушивание трека: scan?ev=full, затем play. */
suspend fun listenFull(track: Track) {
    // The scan event is posted before play, and the two calls run one after the other.
    Api.post("/api/tracks/${track.id}/scan?ev=full")
    Api.post("/api/tracks/${track.id}/play")
}
