/*
 * Turns a content-type function over Person into a function over list indexes.
 */
package ru.dravitix.app.ui

private class ChatHeaderItemContentType(
        private val contentType: (ru.dravitix.app.chat.Person) -> Any?,
        private val items: List<ru.dravitix.app.chat.Person>,
) : (Int) -> Any? {
        /**
         * An index outside items throws IndexOutOfBoundsException.
         */
        override fun invoke(p1: Int): Any? = contentType(items[p1])
}
