/*
 * Turns an index-and-track key function into an index-only key lookup.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Track

internal class IndexedItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
