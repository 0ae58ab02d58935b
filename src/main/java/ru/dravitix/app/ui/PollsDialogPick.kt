package ru.dravitix.app.ui

import ru.dravitix.app.chat.Msg

/** Тап на карточке — передаёт id сообщения в [onPick]. */
private class PollsDialogPick(private val onPick: (Int) -> Unit, private val m: Msg) : () -> Unit {
    override fun invoke() {
        // Only the id is passed on, not the message.
        onPick(m.id)
    }
}
