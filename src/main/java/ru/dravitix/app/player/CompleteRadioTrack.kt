package ru.dravitix.app.player

import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

/** Доигранный трек радио (onEnded) → complete с пометкой src=radio. */
suspend fun completeRadioTrack(track: Track) {
    // This is the same endpoint as completeTrack, with src=radio added to the query.
    Api.post("/api/tracks/${track.id}/complete?src=radio")
}
