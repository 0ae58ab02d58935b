package ru.dravitix.app.ui

/** Lambda для itemsIndexed(key = …) LazyListScope в TopList. */
class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * The index must lie within items; otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
