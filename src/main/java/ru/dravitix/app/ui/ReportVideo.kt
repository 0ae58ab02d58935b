/*
 * Reports the video of req.uid with an empty reason. On success it removes the uid from Zoom.avv
 * when the reply says hidden, closes the zoom view by clearing Zoom.open, and shows a toast; on
 * failure it clears busy and shows the error message.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

/** Жалоба на видео; если сервер скрыл его (hidden), убираем его из ленты. */
internal suspend fun reportVideo(req: Zoom.Req, context: Context, busy: MutableState<Boolean>) {
    // Exceptions from Api.call go to onFailure instead of propagating.
    runCatching {
        Api.call(
            "/api/avatar-video/${req.uid}/report", "POST",
            Api.json(JSONObject().put("reason", ""))
        )
    }.onSuccess { r ->
        if (r.optBoolean("hidden")) Zoom.avv.value -= req.uid
        Zoom.open.value = null
        Toast.makeText(
            context,
            if (r.optBoolean("hidden")) "Спасибо. Видео скрыто до решения модератора"
            else "Спасибо, жалоба отправлена",
            Toast.LENGTH_LONG
        ).show()
    }.onFailure {
        busy.value = false
        Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
    }
}
