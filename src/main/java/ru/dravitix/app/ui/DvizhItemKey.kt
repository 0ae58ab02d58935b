/*
 * Maps a list index to the key computed for that item.
 */
package ru.dravitix.app.ui

class DvizhItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
