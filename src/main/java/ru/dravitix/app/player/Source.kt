/*
 * Closed set of sources Hub can play; label is the shown name, and Queue and Scan index into their
 * own track list.
 */
package ru.dravitix.app.player

import ru.dravitix.app.net.Track

sealed class Source(val label: String) {
    data class Queue(val name: String, val tracks: List<Track>, val index: Int) : Source(name)
    data class Mood(val level: Int, val wave: Boolean = false, val dir: Int = 1, val air: Boolean = false) :
        Source("МУД")

    data class Scan(val tracks: List<Track>, val index: Int) : Source("Сканер")
    data object Radio : Source("Эфир")
}
