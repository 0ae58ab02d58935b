/*
 * Resets the reply target to 0, as SendReplyAction does after sending.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableIntState

internal class ClearReplyTo(
    private val replyToState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        setReplyTo(replyToState, 0)
    }
}
