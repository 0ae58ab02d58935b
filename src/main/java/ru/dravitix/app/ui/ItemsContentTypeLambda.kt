/*
 * Turns a per-item content type function into an index lookup over items; an out-of-range index
 * throws.
 */
package ru.dravitix.app.ui

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Cmt>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val _it = items[index]
        return contentType(_it)
    }
}
