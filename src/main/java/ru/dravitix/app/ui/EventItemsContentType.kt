/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package ru.dravitix.app.ui

class EventItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
     override fun invoke(p1: Int): Any? { return contentType.invoke(items[p1]) } 
}
