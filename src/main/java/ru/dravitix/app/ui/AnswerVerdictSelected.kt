/*
 * Posts a verdict for post qid of riddle id through actOnRiddle with no confirmation text, so it
 * can serve as an (Int?) -> Unit callback.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dravitix.app.net.Api

internal class AnswerVerdictSelected(
    private val id: Int,
    private val qid: Int,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val dState: MutableState<JSONObject?>,
    private val errState: MutableState<String?>
) : (Int?) -> Unit {
    override fun invoke(verdict: Int?) {
        actOnRiddle(
            scope,
            ctx,
            id,
            dState,
            errState,
            confirm = null,
            work = { Api.call("/api/riddles/$id/posts/$qid/verdict", "POST", Api.json(JSONObject().put("v", verdict ?: JSONObject.NULL))) }
        )
    }
}
