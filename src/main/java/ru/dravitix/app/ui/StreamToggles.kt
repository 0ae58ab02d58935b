/*
 * Renders two stream-permission toggles, each starting from a flag in m that defaults to on when
 * absent. Each change sends the new value to its own endpoint through settingsPut, with the shared
 * scope, context and rev.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun StreamToggles(
    m: JSONObject,
    scope: CoroutineScope,
    context: Context,
    rev: MutableState<Int>
) {
    Toggle("Песни в трансляции DRAVITIX", m.optBoolean("stream_ok", true)) {
        settingsPut(scope, context, rev, "/api/me/stream", JSONObject().put("on", it))
    }
    Toggle("И в трансляциях авторов", m.optBoolean("stream_peer", true)) {
        settingsPut(scope, context, rev, "/api/me/stream-peer", JSONObject().put("on", it))
    }
}
