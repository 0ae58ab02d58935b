/*
 * Makes post pid the reply target and empties the reply text, so a new reply starts from a blank
 * field.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReplyToPost(
    private val pid: Int,
    private val replyToState: MutableIntState,
    private val replyTextState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setReplyTo(replyToState, pid)
        setReplyText(replyTextState, "")
    }
}
