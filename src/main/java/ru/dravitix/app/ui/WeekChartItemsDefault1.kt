package ru.dravitix.app.ui

/** Функция по умолчанию для LazyListScope.items: всегда возвращает null. */
object WeekChartItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Yields null for every item, whatever its type or value.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
