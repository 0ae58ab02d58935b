package ru.dravitix.app.player

/** Перенастройка радио для поколения gen. */
suspend fun tuneRadioStep(gen: Int) {
    // gen is passed through unchanged to Hub.tuneRadio, and nothing else is done.
    Hub.tuneRadio(gen)
}
