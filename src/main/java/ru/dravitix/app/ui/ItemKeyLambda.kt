/*
 * Turns an index into the key of the message at that position.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.chat.Msg

class ItemKeyLambda(
    val key: (Any) -> Any?,
    val items: List<Msg>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
