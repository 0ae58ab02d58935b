/*
 * Tracks the playing track through saw and keeps a snapshot list of up to five earlier tracks,
 * newest first. Repeated reports of the same id do nothing.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.dravitix.app.net.Track

/** История прошлых треков эфира (макс. 5). */
internal object RadioHist {
    private var cur: Track? = null
    val items = mutableStateListOf<Track>()
    fun saw(t: Track) {
        val prev = cur
        if (prev?.id == t.id) return
        cur = t
        if (prev != null) {
            // Removing both ids keeps the history free of duplicates and of the current track.
            items.removeAll { it.id == prev.id || it.id == t.id }
            items.add(0, prev)
            while (items.size > 5) items.removeAt(items.lastIndex)
        }
    }
}
