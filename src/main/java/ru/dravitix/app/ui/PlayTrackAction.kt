/*
 * Wraps a coroutine scope and context as a callback that plays a chat track by handing
 * playTrackFromChat to chatScreenAct.
 */
package ru.dravitix.app.ui

import android.content.Context

import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.chat.MsgTrack

internal class PlayTrackAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
) : (MsgTrack) -> Unit {
    override fun invoke(t: MsgTrack) {
        // The play call sits in a lambda, so it runs only when chatScreenAct invokes it.
        chatScreenAct(
            scope,
            ctx,
            {
                playTrackFromChat(
                    t,
                )
            },
        )
    }
}
