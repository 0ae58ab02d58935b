/*
 * Posts a verdict for post pid of riddle id through actOnRiddle without confirmation text, as an
 * (Int?) -> Unit callback, and a null verdict goes out as JSON null through JSONObject.NULL.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api

internal class VerdictSelected(
    private val id: Int,
    private val pid: Int,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val dState: MutableState<JSONObject?>,
    private val errState: MutableState<String?>
) : (Int?) -> Unit {
    override fun invoke(verdict: Int?) {
        actOnRiddle(scope, ctx, id, dState, errState, confirm = null) { Api.call("/api/riddles/$id/posts/$pid/verdict", "POST", Api.json(JSONObject().put("v", verdict ?: JSONObject.NULL))) }
    }
}
