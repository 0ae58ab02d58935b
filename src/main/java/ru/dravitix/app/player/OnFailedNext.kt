package ru.dravitix.app.player

import kotlinx.coroutines.delay

/** Трек не заигрался — через 1.5с пропустить к следующему,
 *  а в режиме радио заново настроить радио. */
internal suspend fun onFailedNext(g: Int) {
    delay(1_500)
    // The generation changed during the delay, so a newer request now owns playback.
    if (g != Hub.gen) return
    if (Hub._state.value.source != Source.Radio) Hub.next()
    else Hub.tuneRadio(g)
}
