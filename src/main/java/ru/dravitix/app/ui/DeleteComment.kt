/*
 * Deletes comment c through the API, then calls songCommentsLoad with id, onCount and comments.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Api

class DeleteComment(
    private val c: Cmt,
    private val id: Int,
    private val onCount: (Int) -> Unit,
    private val comments: MutableState<List<Cmt>?>,
) {
    suspend operator fun invoke() {
        Api.call("/api/comments/${c.id}", "DELETE")
        // Not reached if Api.call throws.
        songCommentsLoad(id, onCount, comments)
    }
}
