/*
 * Shows a toggle for battle-challenge emails and saves each change to the server.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api

@Composable fun BattleMailToggle(bm: Boolean, scope: CoroutineScope, ctx: Context, rev: MutableState<Int>) {
    // The lambda receives the new value z and sends it as {"on": z} in a PUT through
    // runSettingsAction, passing null as its fourth argument.
    Toggle("Письма о вызовах на батл", bm) { z ->
        runSettingsAction(scope, ctx, rev, null) { Api.call("/api/me/battle-mail", "PUT", Api.json(JSONObject().put("on", z))) }
    }

}
