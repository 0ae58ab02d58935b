/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package ru.dravitix.app.ui

internal class ItemContentTypeLambda<T>(private val contentType: (T) -> Any?, private val items: List<T>): Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
