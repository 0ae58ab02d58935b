/*
 * Turns a per-item key function into a key lookup by index.
 */
package ru.dravitix.app.ui

class EventItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
     override fun invoke(p1: Int): Any { return key.invoke(items[p1]) } 
}
