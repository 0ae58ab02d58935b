/*
 * Posts one radio heartbeat with a body built for resume false.
 */
package ru.dravitix.app.player

import org.json.JSONObject

import ru.dravitix.app.net.Api

/** Одиночный heartbeat радио (body(false)). */
suspend fun heartbeatOnce(body: (resume: Boolean) -> JSONObject) {
    Api.post("/api/radio/hb", body(false))
}
