/*
 * Posts one comment to a battle as JSON holding only a body field.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

@Suppress("FunctionName")
suspend fun SendBattleComment(id: Int, body: String) {
    Api.call("/api/battles/$id/comments", "POST", Api.json(JSONObject().put("body", body)))
}
