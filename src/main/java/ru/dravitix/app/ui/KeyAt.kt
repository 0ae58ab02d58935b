package ru.dravitix.app.ui

// Ключ элемента списка по его индексу
internal class KeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i lies outside the indices of items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
