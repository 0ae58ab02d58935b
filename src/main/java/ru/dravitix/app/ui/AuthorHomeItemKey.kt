/*
 * Maps a list index to the result of key for the item stored there.
 */
package ru.dravitix.app.ui

import kotlin.jvm.internal.Lambda

// авторский кабинет
internal class AuthorHomeItemKey(private val key: (Any?) -> Any?,
    private val items: List<Any?>): Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
