/*
 * Click action that clears focus and then plays view as a queue starting at index row * 2 +
 * column, so row 3, column 1 starts at index 7.
 */
package ru.dravitix.app.ui

import androidx.compose.ui.focus.FocusManager

import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

class PlayQueueClick(
    private val focus: FocusManager,
    private val name: String,
    private val view: List<Track>,
    private val row: Int,
    private val column: Int,
) : () -> Unit {
    override operator fun invoke() { focus.clearFocus(); Hub.playQueue(name, view, row * 2 + column) }
}
