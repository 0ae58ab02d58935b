package ru.dravitix.app.player

/** Запросить следующую порцию mood-волны для поколения g. */
internal suspend fun SetMoodWaveNext(g: Int) = Hub.nextMood(g, replace = false)
