/*
 * Wraps the input and who states as a callback that takes a message and passes its author and
 * handle to chatScreenPickWho.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import ru.dravitix.app.chat.Msg

internal class PickWhoOnMessage(
    private val input: MutableState<TextFieldValue>,
    private val who: MutableState<Pair<String, String>?>,
) : (Msg) -> Unit {
    override fun invoke(m: Msg) {
        chatScreenPickWho(input, who, m.author, m.handle)
    }
}
