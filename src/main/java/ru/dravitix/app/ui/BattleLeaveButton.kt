/*
 * Provides a button that leaves a battle, with a label the caller supplies. Clicking it first
 * resets the askQuit flag, then hands battleScreenAct a POST to the battle's withdraw endpoint,
 * along with a confirmation message and the shared data and err states.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api

// Text button that withdraws the user from the battle; the label is supplied by the caller.
@Composable
internal fun BattleLeaveButton(scope: CoroutineScope, ctx: Context, id: Int, askQuit: MutableState<Boolean>, data: MutableState<JSONObject?>, err: MutableState<String?>, content: @Composable RowScope.() -> Unit) {
    // askQuit is set to false inside the click handler itself, before battleScreenAct is invoked.
    TextButton(
        onClick = {
            askQuit.value = false
            battleScreenAct(
                scope,
                ctx,
                id,
                data,
                err,
                "Вы вышли из батла",
                suspend { Api.call("/api/battles/$id/withdraw", "POST"); Unit }
            )
        },
        content = content,
    )
}
