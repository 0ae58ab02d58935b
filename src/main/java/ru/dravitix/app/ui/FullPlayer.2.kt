package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

object FullPlayer {
    var open = MutableStateFlow(false)

    /** Открыть плеер сразу на второй странице; сбрасывается при показе плеера. */
    var lyricsFirst = false
}
