/*
 * Suspending helper that sends the reason text as a report for track id, then shows a confirmation
 * toast, so it must run inside a coroutine.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.dravitix.app.net.Api

suspend fun reportTrack(
    id: Int,
    ctx: Context,
    reason: MutableState<String>,
) {
    // reason is read once when the request is built, so later edits to the state do not change
    // what is sent.
    Api.call("/api/tracks/$id/report", "POST", Api.json(JSONObject().put("reason", reason.value)))
    Toast.makeText(ctx, "Жалоба отправлена", Toast.LENGTH_SHORT).show()
}
