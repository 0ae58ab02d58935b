/*
 * Truncates typed reply text to maxLen characters before storing it, so with maxLen 5 the input
 * "abcdefg" is stored as "abcde".
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

internal class ReplyTextLimiter(
    private val maxLen: Int,
    private val replyTextState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setReplyText(replyTextState, it.take(maxLen))
    }
}
