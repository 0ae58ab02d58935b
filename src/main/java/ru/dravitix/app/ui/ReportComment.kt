/*
 * Posts a report with an empty reason for a comment, then shows a confirmation toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import org.json.JSONObject
import ru.dravitix.app.net.Api

/** Жалоба на комментарий. */
internal suspend fun reportComment(comment: Cmt, ctx: Context) {
  // If this call throws, the toast is skipped and the exception reaches the caller.
  Api.call("/api/reports", "POST", Api.json(JSONObject().put("commentId", comment.id).put("reason", "")))
  Toast.makeText(ctx, "Жалоба отправлена", Toast.LENGTH_SHORT).show()
}
