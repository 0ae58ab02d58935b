package ru.dravitix.app.ui

// Тип содержимого элемента списка по его индексу
internal class ContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i lies outside the indices of items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
