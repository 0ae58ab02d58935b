/*
 * Turns an index into the content type of the message at that position.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.chat.Msg

class ItemContentTypeLambda(
    val contentType: (Any) -> Any?,
    val items: List<Msg>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
