/*
 * Adapts a key function taking index and item into an index-only lookup.
 */
package ru.dravitix.app.ui

class KaraokeItemKey(
    private val key: (Int, Any?) -> Any, private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
