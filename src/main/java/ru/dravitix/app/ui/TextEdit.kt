package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Счётчик сохранений текста; подписчики реагируют на его изменение. */
object TextEdit {
    /**
     * StateFlow skips equal values, so each save needs a new count.
     */
    val saved = MutableStateFlow(0)
}
