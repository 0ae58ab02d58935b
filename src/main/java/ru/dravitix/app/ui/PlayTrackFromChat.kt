/*
 * Fetches the track by id from Api and plays it as a one-item queue, starting at index 0.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.chat.MsgTrack
import ru.dravitix.app.net.Api
import ru.dravitix.app.player.Hub

internal suspend fun playTrackFromChat(t: MsgTrack) {
    Hub.playQueue("Из чата", listOf(Api.track(t.id)), 0)
}
