package ru.dravitix.app.player

/** Настроить радио для поколения g. */
internal suspend fun PlayRadioTune(g: Int) = Hub.tuneRadio(g)
