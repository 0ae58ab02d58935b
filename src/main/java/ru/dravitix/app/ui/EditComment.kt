/*
 * Replaces comment c's body with a PUT carrying JSON {"body": body}, then calls songCommentsLoad
 * with id, onCount and comments.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

class EditComment(
    private val c: Cmt,
    private val body: String,
    private val id: Int,
    private val onCount: (Int) -> Unit,
    private val comments: MutableState<List<Cmt>?>,
) {
    suspend operator fun invoke() {
        Api.call("/api/comments/${c.id}", "PUT", Api.json(JSONObject().put("body", body)))
        // Not reached if the PUT call throws.
        songCommentsLoad(id, onCount, comments)
    }
}
