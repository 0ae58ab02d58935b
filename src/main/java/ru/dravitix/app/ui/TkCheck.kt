package ru.dravitix.app.ui

/** Результат сверки трека по каналам bpm и key; null — канал не определён. */
data class TkCheck(val bpm: TkPart?, val key: TkPart?)
