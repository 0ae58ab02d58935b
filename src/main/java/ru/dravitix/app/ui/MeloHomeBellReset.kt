package ru.dravitix.app.ui

import ru.dravitix.app.net.Library

/** Отмечает упоминания просмотренными и обнуляет счётчик колокольчика. */
internal suspend fun meloHomeBellReset() {
    // If this throws, the bell count stays unchanged.
    Library.mentionsSeen()
    Bell.update { it.copy(mentions = 0) }
}
