/*
 * Click callback that passes the row's id to Nav.song.
 */
package ru.dravitix.app.ui

class TopRowSongClick(val row: TopRow) : () -> Unit {
    override fun invoke() {
        Nav.song(row.id)
    }
}
