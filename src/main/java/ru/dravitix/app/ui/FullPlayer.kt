package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

object FullPlayer {
    val open = MutableStateFlow(false)
    var lyricsFirst: Boolean = false
    fun show(lyrics: Boolean = false) {
        // Set before emitting so observers of open read the new flag.
        lyricsFirst = lyrics
        // Already open emits nothing; StateFlow ignores equal values.
        open.value = true
    }
}
