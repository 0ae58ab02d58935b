/*
 * Turns a key function on items into one on indexes by first reading items[index].
 */
package ru.dravitix.app.ui

import org.json.JSONObject

private class BattlesItemsKeyFunction(
    private val key: (item: JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
