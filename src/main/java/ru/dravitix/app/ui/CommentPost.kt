/*
 * Posts a track comment, then refetches its list via loadComments instead of inserting the comment
 * locally.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.dravitix.app.net.Api

internal suspend fun postComment(id: Int, body: String, comments: MutableState<List<Cmt>?>) {
    Api.call("/api/tracks/$id/comments", "POST", Api.json(JSONObject().put("body", body)))
    loadComments(id, comments)
}
