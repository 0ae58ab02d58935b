/*
 * Forwards a message and an index to Chat.react, running it through act with the held coroutine
 * scope and context.
 */
package ru.dravitix.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.chat.Chat
import ru.dravitix.app.chat.Msg

internal class ReactHandler(
    private val scope: CoroutineScope,
    private val ctx: Context,
) : (Msg, Int) -> Unit {
    override fun invoke(m: Msg, i: Int) {
        act(scope, ctx) { Chat.react(m, i) }
    }
}
