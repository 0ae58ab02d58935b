package ru.dravitix.app.ui

import ru.dravitix.app.net.Library

/**
 * Implements () -> Unit, so an instance can be passed straight as a click handler.
 */
class TopRowTrackClick(val row: TopRow) : () -> Unit {
    override fun invoke() {
        // Трек из каталога; если его там нет — меню не показываем.
        Library.track(row.id)?.let { TrackSheet.show(it) }
    }
}
