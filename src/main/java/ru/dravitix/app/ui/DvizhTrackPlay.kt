package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

/** Plays the dvizh queue from the tapped track, or from the start if it isn't in the queue. */
internal class DvizhTrackPlay(val queue: List<Track>, val tr: JSONObject) : () -> Unit {
    override fun invoke() {
            val queue = queue
            val tr = tr

            // indexOfFirst gives -1 when the tapped id is not in the queue; coerceAtLeast(0) then
            // starts from the first track.
            Hub.playQueue("Движ", queue,
                queue.indexOfFirst { it.id == tr.optInt("id") }.coerceAtLeast(0)) }
}
