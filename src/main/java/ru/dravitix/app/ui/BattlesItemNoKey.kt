/*
 * Maps any battle item to null, so no item key is produced.
 */
package ru.dravitix.app.ui

import org.json.JSONObject

private object BattlesItemNoKey : (JSONObject) -> Nothing? {
    override fun invoke(item: JSONObject): Nothing? = null
}
