package ru.dravitix.app.ui

/** Один канал сверки: заданное значение, измеренное значение и состояние [st]. */
data class TkPart(val ordered: String, val measured: String, val st: String)
