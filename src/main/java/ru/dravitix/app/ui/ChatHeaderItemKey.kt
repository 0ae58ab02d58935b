/*
 * Turns a per-Person key function into one that looks up by list index.
 */
package ru.dravitix.app.ui

private class ChatHeaderItemKey(
        private val key: (ru.dravitix.app.chat.Person) -> Any,
        private val items: List<ru.dravitix.app.chat.Person>,
) : (Int) -> Any {
        override fun invoke(p1: Int): Any = key(items[p1])
}
