package ru.dravitix.app.ui

import ru.dravitix.app.player.Hub

internal class KaraokeSeekAction(
    private val tm: List<Double>, private val i: Int,
) : () -> Unit {
    /**
     * tm[i] is scaled by 1000 and truncated, e.g. 12.5 → 12500; i must index tm.
     */
    override fun invoke() { Hub.player.seekTo((tm[i] * 1000).toLong()) }
}

/** Тап по строке караоке: плеер — на её время. */
internal fun seekToLine(tm: List<Double>, i: Int) = KaraokeSeekAction(tm, i)()
