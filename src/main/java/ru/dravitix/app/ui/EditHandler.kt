/*
 * Switches the composer to editing a message by passing it to setEditing, clearing replyTo and
 * refilling the input with its body.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import ru.dravitix.app.chat.Msg

internal class EditHandler(
    private val editing: MutableState<Msg?>,
    private val replyTo: MutableState<Msg?>,
    private val input: MutableState<TextFieldValue>,
) : (Msg) -> Unit {
    override fun invoke(it: Msg) {
        setEditing(editing, it)
        setReplyTo(replyTo, null)
        // TextRange with one offset is a collapsed selection, so the cursor sits after the last
        // character; a body "abc" puts it at 3.
        setInput(input, TextFieldValue(it.body, TextRange(it.body.length)))
    }
}
