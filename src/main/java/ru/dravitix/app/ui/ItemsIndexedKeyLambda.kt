/*
 * Turns an (index, track) key function into an index-only one by looking up items[index].
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Track

class ItemsIndexedKeyLambda(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
