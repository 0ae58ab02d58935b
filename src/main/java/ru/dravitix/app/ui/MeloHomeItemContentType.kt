package ru.dravitix.app.ui

/**
 * Content type lambda produced by `LazyListScope.items`: maps an index to the content type of the item at that index.
 */
class MeloHomeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's composition; index must lie within
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
