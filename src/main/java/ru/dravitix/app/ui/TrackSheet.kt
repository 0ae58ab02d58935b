package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.net.Track

// Запрос на показ листа трека: трек и id плейлиста (или null).
// вызов: TrackSheet.show(t, playlistId).
object TrackSheet {
    data class Req(val track: Track, val playlistId: Int? = null)
    val req = MutableStateFlow<Req?>(null)
    /**
     * StateFlow drops a value equal to the current one, so an identical repeat request may not
     * re-emit.
     */
    fun show(t: Track, playlistId: Int? = null) { req.value = Req(t, playlistId) }
}

/** Закрыть лист трека. */
internal fun closeTrackSheetHost() { TrackSheet.req.value = null }
