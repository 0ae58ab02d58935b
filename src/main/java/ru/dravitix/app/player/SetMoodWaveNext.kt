package ru.dravitix.app.player

/** Запросить следующую порцию mood-волны для поколения g. */
private suspend fun SetMoodWaveNext(g: Int) = Hub.nextMood(g, replace = false)
