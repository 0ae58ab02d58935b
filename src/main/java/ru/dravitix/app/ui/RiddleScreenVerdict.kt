/*
 * Sets post pid's verdict to v, or sends JSON null when v is null to clear it.
 */
package ru.dravitix.app.ui

import org.json.JSONObject
import ru.dravitix.app.net.Api

/**
 * Поставить или снять вердикт посту.
 */
private suspend fun riddleScreenVerdict(id: Int, pid: Int, v: Int?) {
    Api.call(
        "/api/riddles/$id/posts/$pid/verdict",
        "POST",
        Api.json(JSONObject().put("v", v ?: JSONObject.NULL)),
    )
}
