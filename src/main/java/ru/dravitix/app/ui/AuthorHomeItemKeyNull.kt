/*
 * A key function that returns null for every item.
 */
package ru.dravitix.app.ui

import kotlin.jvm.internal.Lambda

// авторский кабинет
internal object AuthorHomeItemKeyNull: Lambda<Nothing?>(1), (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
