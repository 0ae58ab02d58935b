/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package ru.dravitix.app.ui

import kotlin.Function1

private class CreateAlbumItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
