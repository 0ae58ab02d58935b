/*
 * Posts the trimmed email to /api/me/logins/email; the response is unused.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

suspend fun submitEmailLogin(v: String) { Api.call("/api/me/logins/email", "POST", Api.json(JSONObject().put("email", v.trim()))) }
