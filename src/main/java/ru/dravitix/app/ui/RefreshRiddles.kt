/*
 * Polls the riddle list forever, replacing list after each successful fetch; failures keep the old
 * value. It ends only when the calling coroutine is cancelled.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.dravitix.app.net.Api

// Обновляет список загадок раз в минуту; ошибки загрузки пропускаются
internal suspend fun CoroutineScope.refreshRiddles(list: MutableState<List<JSONObject>?>) {
    while (true) {
        runCatching { Api.call("/api/riddles") as JSONObject }.onSuccess {
            list.value = robjs(it.optJSONArray("items"))
        }
        delay(60_000)
    }
}
