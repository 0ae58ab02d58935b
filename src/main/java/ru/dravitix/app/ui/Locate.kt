package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Request to switch to tab 1 and locate the track with the given id. */
object Locate {
    val want = MutableStateFlow<Int?>(null)
    /**
     * want is set last, so anything reacting to it already sees tab 1.
     */
    fun go(id: Int) {
        Nav.clear()
        currentTab.value = 1
        want.value = id
    }
}
