/*
 * Adds a track to an event's entries by POSTing the track JSON's id as trackId.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

class PostEntryAction(private val id: Int, private val t: JSONObject) {
    suspend fun run() {
        val path = "/api/events/$id/entries"
        val body = Api.json(JSONObject().put("trackId", t.optInt("id")))
        Api.call(path, "POST", body)
    }
}
