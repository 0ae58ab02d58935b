/*
 * Looks up the element at an index and returns its content type.
 */
package ru.dravitix.app.ui

internal class BattlesItemsType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = contentType(items[index])

}
