/*
 * Sets the produced state once, to the radio info for the station the player hub holds at that
 * moment.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.ProduceStateScope

import ru.dravitix.app.net.Api
import ru.dravitix.app.net.RadioNow
import ru.dravitix.app.player.Hub

// «Сейчас в эфире»; при ошибке — null.
internal suspend fun ProduceStateScope<RadioNow?>.loadRadioNow() {
    value = runCatching { Api.radioNow(Hub.station.value) }.getOrNull()
}
