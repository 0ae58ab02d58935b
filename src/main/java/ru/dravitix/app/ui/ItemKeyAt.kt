package ru.dravitix.app.ui

/** Keys a LazyColumn item in the given flat list by index with the provided key function. */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * p1 must index items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
