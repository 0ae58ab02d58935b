package ru.dravitix.app.ui

/** Ключ элемента по индексу для LazyListScope.items. */
class WeekChartItemsDefault2(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must lie within items, else List.get throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
