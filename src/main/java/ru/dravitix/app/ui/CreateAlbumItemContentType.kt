/*
 * Adapts a per-item content-type function to an index lookup into items; an out-of-range index
 * throws.
 */
package ru.dravitix.app.ui

import kotlin.Function1

private class CreateAlbumItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
