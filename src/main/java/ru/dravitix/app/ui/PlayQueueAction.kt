/*
 * Starts the event queue at track tid, or at index 0 if it is missing.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

internal class PlayQueueAction(
    private val queue: List<Track>,
    private val tid: Int,
) : () -> Unit {
     override fun invoke() { Hub.playQueue("Ивент", queue, queue.indexOfFirst { it.id == tid }.coerceAtLeast(0)) } 
}
