/*
 * Looks up the element at an index and returns its key.
 */
package ru.dravitix.app.ui

internal class BattlesItemsKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? = key(items[index])

}
