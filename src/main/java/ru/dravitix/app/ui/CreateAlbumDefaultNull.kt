/*
 * A function that ignores its argument and always returns null.
 */
package ru.dravitix.app.ui

import kotlin.Function1

private object CreateAlbumDefaultNull : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?) = null
}
