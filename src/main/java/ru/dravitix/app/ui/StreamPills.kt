/*
 * Shows two pills. The first runs loadStreamInfo with the stream and dialog states, and the second
 * opens the broadcast guide page through an ACTION_VIEW intent.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun StreamPills(
    scope: CoroutineScope,
    ctx: Context,
    stream: MutableState<JSONObject?>,
    dialog: MutableState<String?>,
) {
    // Launching in scope ties the load to that scope's lifetime.
    Pill("Адрес для OBS", on = false, onClick = { scope.launch { loadStreamInfo(stream, dialog, ctx) } })
    Pill(
        "как запустить →",
        on = false,
        onClick = {
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://app.example/guide/translyaciya-radio"),
                ),
            )
        },
    )
}
