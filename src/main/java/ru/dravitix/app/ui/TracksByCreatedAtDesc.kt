/*
 * Orders tracks newest first by comparing createdAt with the arguments swapped.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Track

internal class TracksByCreatedAtDesc : Comparator<Track> {
    override fun compare(a: Track, b: Track) = compareValuesBy(b, a) { it.createdAt }
}
