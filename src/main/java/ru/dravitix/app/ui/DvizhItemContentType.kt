/*
 * Maps a list index to the content type of that item.
 */
package ru.dravitix.app.ui

class DvizhItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
