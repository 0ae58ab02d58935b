/*
 * Vote tap handler that runs castVote through eventScreenAct with the screen's scope, data and
 * error states, and picks the confirmation message from whether the user already held this vote.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Toggles the user's vote for a track in the event.
internal class VoteTapAction(
    private val my: Boolean,
    private val id: Int,
    private val tid: Int,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val data: MutableState<JSONObject?>,
    private val err: MutableState<String?>,
) : () -> Unit {
     override fun invoke() { eventScreenAct(scope, ctx, id, data, err, if (my) "Голос забран" else "Голос учтён") { castVote(id, tid, my) } } 
}
