/*
 * Posts the chosen side key as JSON to a battle's vote endpoint.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

suspend fun castVote(id: Int, key: String) {
    Api.call(
        "/api/battles/$id/vote",
        "POST",
        Api.json(JSONObject().put("side", key))
    )
}
