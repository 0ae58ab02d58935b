/*
 * Accepts battle id by posting the given track's id as trackId.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

internal suspend fun acceptBattle(id: Int, t: JSONObject) {
    Api.call("/api/battles/$id/accept", "POST", Api.json(JSONObject().put("trackId", t.optInt("id"))))
}
