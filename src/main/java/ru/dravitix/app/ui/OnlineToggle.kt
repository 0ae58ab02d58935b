/*
 * Shows a toggle for show_online, on when the key is absent, and sends each change as {"show": v}
 * to /api/me/online through settingsPut.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun OnlineToggle(
    m: JSONObject,
    scope: CoroutineScope,
    ctx: Context,
    rev: MutableState<Int>,
) {
    Toggle(
        "Показываю, что я здесь",
        m.optBoolean("show_online", true),
    ) { v -> settingsPut(scope, ctx, rev, "/api/me/online", JSONObject().put("show", v)) }
}
