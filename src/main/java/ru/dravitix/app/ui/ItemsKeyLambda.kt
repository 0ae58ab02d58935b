/*
 * Maps an index to the key of the comment at that position, using the supplied key function.
 */
package ru.dravitix.app.ui

class ItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Cmt>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val _it = items[index]
        return key(_it)
    }
}
