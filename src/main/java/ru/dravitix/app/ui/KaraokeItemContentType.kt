/*
 * Maps any valid index to a null content type; an out-of-range index throws.
 */
package ru.dravitix.app.ui

class KaraokeItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
