/*
 * Sends a reaction for one comment and replaces only that comment's counts and own mark with the
 * values in the reply.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.dravitix.app.net.Api

// Sending the same reaction again clears it (val = 0).
internal suspend fun reactToComment(c: Cmt, v: Int, comments: MutableState<List<Cmt>?>) {
    // For example, c.my = 1 and v = 1 sends 0, while c.my = 0 and v = 1 sends 1.
    val json = Api.call("/api/comments/${c.id}/react", "POST", Api.json(JSONObject().put("val", if (c.my == v) 0 else v))) as JSONObject
    comments.value = comments.value?.map {
        if (it.id == c.id) it.copy(likes = json.optInt("likes"), dislikes = json.optInt("dislikes"), my = json.optInt("my")) else it
    }
}
