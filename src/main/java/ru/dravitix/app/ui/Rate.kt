package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.net.Track

object Rate {
    val req = MutableStateFlow<Track?>(null)
    /**
     * Incremented on each saved rating so every save emits a new, unequal value.
     */
    val changed = MutableStateFlow(0)
    fun open(t: Track) { req.value = t }
}
