package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.net.Track

/**
 * Открытая лента: название, список треков и стартовая позиция.
 */
object Feed {
    data class Open(val name: String, val tracks: List<Track>, val start: Int)
    val open = MutableStateFlow<Open?>(null)
    fun show(name: String, tracks: List<Track>, start: Int = 0) {
        /**
         * An empty list leaves the previous value, and start is not range-checked.
         */
        if (tracks.isNotEmpty()) open.value = Open(name, tracks, start)
    }
}
