package ru.dravitix.app.ui

/** Content type of a LazyColumn item in the given flat list by index. */
private class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * p1 must index items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
