/*
 * Fetches the track by id and plays it as a one-item queue from index 0.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub

/**
 * Запустить трек загадки.
 */
internal suspend fun riddleScreenPlay(tid: Int) {
    Hub.playQueue(
        "Загадка",
        listOf(Api.track(tid)),
        0,
    )
}
