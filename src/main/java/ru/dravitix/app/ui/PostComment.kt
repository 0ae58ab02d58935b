/*
 * Posts body as a new comment on track id, then calls songCommentsLoad with that same id, onCount
 * and comments.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

class PostComment(
    private val id: Int,
    private val body: String,
    private val onCount: (Int) -> Unit,
    private val comments: MutableState<List<Cmt>?>,
) {
    suspend operator fun invoke() {
        Api.call("/api/tracks/$id/comments", "POST", Api.json(JSONObject().put("body", body)))
        songCommentsLoad(id, onCount, comments)
    }
}
