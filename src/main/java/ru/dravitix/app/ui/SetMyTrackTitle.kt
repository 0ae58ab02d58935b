/*
 * Suspending pass-through to Author.setTitle for the given track id and title.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

internal suspend fun setMyTrackTitle(id: Int, title: String) {
    Author.setTitle(id, title)
}
