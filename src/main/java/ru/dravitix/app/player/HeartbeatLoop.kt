/*
 * Posts a radio heartbeat at once and then every 30 seconds while the scope is active, storing the
 * returned listener count.
 */
package ru.dravitix.app.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.json.JSONObject

import ru.dravitix.app.net.Api

/** Heartbeat каждые 30с, пока scope активен; первый сразу. */
suspend fun heartbeatLoop(scope: CoroutineScope, body: (resume: Boolean) -> JSONObject) {
    while (scope.isActive) {
        Api.post("/api/radio/hb", body(true))?.let { resp ->
            Hub._state.value = Hub._state.value.let {
                // optInt gives 0 if the field is absent; a null radio stays null.
                it.copy(radio = it.radio?.copy(listeners = resp.optInt("listeners")))
            }
        }
        delay(30_000)
    }
}
