package ru.dravitix.app.player

import kotlinx.coroutines.delay

/** Повторная подготовка плеера через 3 секунды, если поколение не сменилось. */
internal suspend fun onFailedPrepare(g: Int) {
    delay(3_000)
    // A newer generation means playback moved on, so skip the retry.
    if (g == Hub.gen) Hub.player.prepare()
}
