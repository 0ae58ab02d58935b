/*
 * Sends a new battle challenge built from the form's state to the server, then on success shows a
 * toast and swaps the current screen for the created battle's screen, or on failure shows the
 * error message as a toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

suspend fun battleNewSubmit(
    kind: MutableState<String>,
    mine: MutableState<Int?>,
    opp: MutableState<Int?>,
    note: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
) {
    // The note is sent without leading or trailing blanks; if org.json receives a null track id,
    // it drops that key rather than storing null.
    val body = JSONObject().put("kind", kind.value).put("trackId", mine.value)
        .put("note", note.value.trim())
    // Only a direct challenge names the opponent's track
    if (kind.value == "direct") body.put("opponentTrackId", opp.value)
    runCatching { Api.call("/api/battles", "POST", Api.json(body)) }
        .onSuccess { b ->
            Toast.makeText(
                context,
                if (kind.value == "open") "Вызов брошен — ждём соперника" else "Вызов отправлен автору", Toast.LENGTH_LONG
            ).show()
            Nav.back(); Nav.open(Screen.Battle(b.optInt("id")))
        }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    // Runs after either outcome, so the busy flag is cleared whether the request worked or failed.
    busy.value = false
}
