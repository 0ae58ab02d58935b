/*
 * Shows a toggle for show_listening, off when the key is absent, and sends each change as {"show":
 * v} to /api/me/listening through settingsPut.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ListeningToggle(
    m: JSONObject,
    scope: CoroutineScope,
    ctx: Context,
    rev: MutableState<Int>,
) {
    Toggle(
        "Показываю аватар",
        m.optBoolean("show_listening"),
    ) { v -> settingsPut(scope, ctx, rev, "/api/me/listening", JSONObject().put("show", v)) }
}
