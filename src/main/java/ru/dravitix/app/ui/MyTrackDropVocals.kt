/*
 * Suspending pass-through to Author.dropVocals for the given track id.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

internal suspend fun dropMyTrackVocals(id: Int) {
    Author.dropVocals(id)
}
