/*
 * Maps a list index to the string key the supplied function derives from that item.
 */
package ru.dravitix.app.ui

import org.json.JSONObject

private class EventItemKey(
    private val key: (JSONObject) -> String,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
