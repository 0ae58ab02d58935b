/*
 * Posts an order for one author, built from the form's state values, and reports the result. On
 * success it writes a confirmation message into done. On failure it shows the error message in a
 * toast. In both cases it clears busy.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import org.json.JSONObject

import ru.dravitix.app.auth.Me
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

suspend fun submitOrder(uid: Int, trackId: Int?, about: MutableState<String>, occ: MutableState<String>, who: MutableState<String>, date: MutableState<String>, pay: MutableState<String>, contact: MutableState<String>, publish: MutableState<Boolean>, name: String, me: State<Me?>, done: MutableState<String>, ctx: Context, busy: MutableState<Boolean>) {
    // runCatching wraps both the JSON building and the network call, so a thrown error still
    // reaches the toast and the busy reset below.
    val r = runCatching {
        val obj = JSONObject()
            .put("authorId", uid)
            .put("about", about.value.trim())
            .put("occasion", occ.value)
            .put("forWhom", who.value)
            .put("deadline", date.value)
            .put("budget", pay.value)
            .put("contact", contact.value)
            .put("publish", publish.value)
            .put("trackId", trackId ?: JSONObject.NULL)
        Api.call("/api/orders", "POST", Api.json(obj))
    }
    if (r.isSuccess) {
        // If the response has a blank author, the message uses the caller's name instead.
        val author = str(r.getOrThrow(), "author").ifBlank { name }
        val mail = me.value?.email.orEmpty()
        done.value = "Письмо ушло автору $author. Ответ придёт вам на почту $mail. Автор вправе не ответить — это нормально."
    }
    r.exceptionOrNull()?.let {
        Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show()
    }
    // Runs after either outcome.
    busy.value = false
}
