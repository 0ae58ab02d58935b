/*
 * Issues a DELETE for post pid of riddle id through actOnRiddle with the confirmation text Скрыто,
 * for use as a no-argument callback.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api

internal class HidePostAction(
    private val id: Int,
    private val pid: Int,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val dState: MutableState<JSONObject?>,
    private val errState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        actOnRiddle(
            scope,
            ctx,
            id,
            dState,
            errState,
            confirm = "Скрыто",
            work = { Api.call("/api/riddles/$id/posts/$pid", "DELETE") }
        )
    }
}
