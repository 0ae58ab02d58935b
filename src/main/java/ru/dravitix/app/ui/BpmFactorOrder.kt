/*
 * Puts tracks whose bpmFactor against the target tempo is exactly 1.0 first; a null tempo throws
 * on compare.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Track
import ru.dravitix.app.net.bpmFactor

internal class BpmFactorOrder(private val bpm: Int?) : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int {
        val fa = bpmFactor(a.bpm, bpm!!) != 1.0
        val fb = bpmFactor(b.bpm, bpm!!) != 1.0
        return fa.compareTo(fb)
    }
}
