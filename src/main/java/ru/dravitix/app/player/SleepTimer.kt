package ru.dravitix.app.player

import kotlinx.coroutines.delay

// Ждёт заданное число минут, сбрасывает отметку таймера сна и останавливает воспроизведение.
internal suspend fun setSleepTimer(min: Int) {
    // Long arithmetic avoids Int overflow. Cancelling during the delay skips the reset and the
    // stop.
    delay(min * 60_000L)
    Hub.sleepUntil.value = 0L
    Hub.stop()
}
