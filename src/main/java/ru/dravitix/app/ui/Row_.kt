package ru.dravitix.app.ui

import ru.dravitix.app.chat.Msg

// Элемент плоского списка чата: дата-разделитель, отметка непрочитанных или сообщение
sealed class Row_ {
    data class Day(val day: String) : Row_()
    /**
     * Unread carries no data, so every unread marker is the same object.
     */
    data object Unread : Row_()
    data class M(val m: Msg, val head: Boolean, val tail: Boolean) : Row_()
}
