package ru.dravitix.app.ui

/** Тип содержимого элемента по индексу для LazyListScope.items. */
class WeekChartItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Same index bound as keys; contentType may return null.
        return contentType(items[index])
    }
}
