/*
 * Posts a reaction for comment c and updates only that comment in comments from the counts in the
 * reply.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

class ReactComment(
    private val c: Cmt,
    private val v: Int,
    private val comments: MutableState<List<Cmt>?>,
) {
    suspend operator fun invoke() {
        val r = Api.call("/api/comments/${c.id}/react", "POST",
            Api.json(JSONObject().put("val", if (c.my == v) 0 else v))) as JSONObject
        comments.value = comments.value?.map { if (it.id == c.id) it.copy(likes = r.optInt("likes"),
            dislikes = r.optInt("dislikes"), my = r.optInt("my")) else it }
    }
}
