/*
 * Maps a list index to contentType of the item there; an out-of-range index throws.
 */
package ru.dravitix.app.ui

import kotlin.jvm.internal.Lambda

// авторский кабинет
internal class AuthorHomeItemContentType(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>): Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
