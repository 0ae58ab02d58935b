package ru.dravitix.app.player

/** Настроить радио для поколения g. */
private suspend fun PlayRadioTune(g: Int) = Hub.tuneRadio(g)
