/*
 * Sends a JSON body to the given path as a PUT request.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

suspend fun putJson(path: String, body: JSONObject) { Api.call(path, "PUT", Api.json(body)) }
