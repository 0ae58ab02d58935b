package ru.dravitix.app.player

/** Переход к следующему треку радио через nextMood. */
suspend fun nextStep(gen: Int) {
    // gen is passed through unchanged, and the flag is always true here.
    Hub.nextMood(gen, true)
}
