/*
 * Wraps the input's text field state as a callback that passes each chosen name to
 * chatScreenMention.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class MentionSelected(
    private val input: MutableState<TextFieldValue>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        chatScreenMention(input, name)
    }
}
