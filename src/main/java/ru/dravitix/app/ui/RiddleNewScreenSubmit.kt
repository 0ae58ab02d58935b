/*
 * Submits the new-riddle form by building a JSON body from the picked track id, the trimmed
 * question and answer, and the day count, then POSTing it to /api/riddles. On success it navigates
 * back and opens the created riddle's screen using the returned id. A failure other than
 * cancellation shows its message in a long toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import ru.dravitix.app.net.Api

/**
 * Отправка формы.
 */
internal suspend fun riddleNewScreenSubmit(
    pick: MutableIntState,
    q: MutableState<String>,
    a: MutableState<String>,
    days: MutableIntState,
    ctx: Context,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val body = Api.json(
            JSONObject()
                .put("trackId", riddleNewScreenPick(pick))
                .put("question", riddleNewScreenQuestion(q).trim())
                .put("answer", riddleNewScreenAnswer(a).trim())
                .put("days", riddleNewScreenDays(days)),
        )
        Api.call("/api/riddles", "POST", body) as JSONObject
    }.onSuccess { r ->
        Nav.back()
        // optInt gives 0 if the response has no usable id.
        Nav.open(Screen.Riddle(r.optInt("id")))
    }.onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
    // Reached after success or a toast; a cancellation is rethrown first, so busy stays set in
    // that case.
    setRiddleNewScreenBusy(busy, false)
}
