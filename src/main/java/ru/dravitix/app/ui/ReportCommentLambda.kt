/*
 * Callback that posts a report for one comment with an empty reason, then shows a short
 * confirmation toast, inside act with the given scope and context.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import ru.dravitix.app.net.Api

class ReportCommentLambda(
    private val comment: Cmt,
    private val ctx: Context,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        act(scope, ctx) {
            Api.call("/api/reports", "POST", Api.json(JSONObject().put("commentId", comment.id).put("reason", "")))
            // The toast follows the POST in the same block, so it is shown only after the call
            // returns.
            Toast.makeText(ctx, "Жалоба отправлена", Toast.LENGTH_SHORT).show()
        }
    }
}
