/*
 * Loads settings state: the /api/me object goes into me and the battle mail flag into battleMail.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

// Оба запроса выполняются независимо; ошибки игнорируются.
internal suspend fun loadSettingsData(
    me: MutableState<JSONObject?>,
    battleMail: MutableState<Boolean>,
) {
    runCatching { Api.call("/api/me") as JSONObject }.onSuccess { me.value = it }
    // A failed cast counts as an error too, and a missing mail key yields true.
    runCatching { Api.call("/api/battles/me") as JSONObject }
        .onSuccess { battleMail.value = it.optBoolean("mail", true) }
}
