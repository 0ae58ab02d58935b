/*
 * Tap handler that opens the song screen for track tid.
 */
package ru.dravitix.app.ui

internal class SongTapAction(
    private val tid: Int,
) : () -> Unit {
     override fun invoke() { Nav.song(tid) } 
}
