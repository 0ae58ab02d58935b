/*
 * Posts the trimmed draft to riddle id with thread sent as JSON null, so the post is not attached
 * to a thread; the draft state is left unchanged.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

/**
 * Отправить пост.
 */
internal suspend fun riddleScreenPost(id: Int, draft: MutableState<String>) {
    Api.call(
        "/api/riddles/$id/posts",
        "POST",
        Api.json(
            JSONObject()
                .put("body", riddleScreenDraft(draft).trim())
                .put("thread", JSONObject.NULL),
        ),
    )
}
