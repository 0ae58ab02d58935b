package ru.dravitix.app.ui

/** Lambda для itemsIndexed(contentType = …) LazyListScope в TopList: тип содержимого не задаётся (null). */
class ItemContentTypeFunction(private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The result is unused, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
