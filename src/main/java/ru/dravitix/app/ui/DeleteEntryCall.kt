/*
 * Issues a DELETE request that removes one entry from an event.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

class DeleteEntryCall(private val id: Int, private val en: JSONObject) {
    suspend fun run() {
        // optInt yields 0 when the entry JSON has no id.
        val path = "/api/events/$id/entries/${en.optInt("id")}"
        Api.call(path, "DELETE")
    }
}
