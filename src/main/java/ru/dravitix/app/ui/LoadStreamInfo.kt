/*
 * Fetches stream info from the server, stores it and opens the dialog named "obs"; failures show a
 * long toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import ru.dravitix.app.net.Api

suspend fun loadStreamInfo(
    stream: MutableState<JSONObject?>,
    dialog: MutableState<String?>,
    context: Context
) {
    // A non-object response fails the cast and goes to onFailure; cancellation is rethrown so the
    // coroutine still stops.
    runCatching { Api.call("/api/me/stream") as JSONObject }
        .onSuccess { s ->
            stream.value = s
            dialog.value = "obs"
        }
        .onFailure { if (it is CancellationException) throw it; Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
}
