/*
 * Groups tracks by their genre string for Kotlin Grouping operations such as eachCount, reading
 * source through its iterator.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Track

internal class TrackGenreGrouping(private val source: Iterable<Track>): kotlin.collections.Grouping<Track, String> {
    override fun sourceIterator(): Iterator<Track> = source.iterator()
    override fun keyOf(element: Track): String  = element.genre

}
