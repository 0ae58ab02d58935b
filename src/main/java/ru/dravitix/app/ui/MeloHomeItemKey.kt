package ru.dravitix.app.ui

/**
 * Key lambda produced by `LazyListScope.items`: maps an index to the key of the item at that index.
 */
class MeloHomeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; keys must be unique.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
