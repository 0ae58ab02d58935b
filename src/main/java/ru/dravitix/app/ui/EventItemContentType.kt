/*
 * Maps a list index to the content type the supplied function derives from that item.
 */
package ru.dravitix.app.ui

import org.json.JSONObject

private class EventItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
