package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

/** Отмечаем микс как прослушанный; ошибки запроса игнорируются. */
internal suspend fun markMixHeard(id: Int) {
    // The body is an empty JSON object; any failure is dropped silently.
    runCatching { Api.call("/api/mixes/$id/heard", "POST", Api.json(JSONObject())) }
}
