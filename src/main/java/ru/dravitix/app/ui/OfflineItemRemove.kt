/*
 * Removes a single track from offline storage by its id.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.Track

internal suspend fun offlineItemRemove(track: Track) {
  Offline.remove(listOf(track.id))
}
