/*
 * Sends the vote toggle, where a vote already held (my) is withdrawn and otherwise cast.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

// Cast (on=true) / uncast (on=false).
internal suspend fun castVote(id: Int, tid: Int, my: Boolean) {
    Api.call("/api/events/$id/vote", "POST", Api.json(JSONObject().put("trackId", tid).put("on", !my)))
}
