/*
 * Posts the three criterion scores for a track and reports the result through the sheet's shared
 * state. On success it toasts the mean with its verdict, increments Rate.changed and closes the
 * sheet. On failure it clears busy and puts the error message in note.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

suspend fun submitRating(
    ratings: SnapshotStateMap<String, Int>,
    track: Track,
    stats: JSONObject,
    meanTxt: String,
    mean: Double,
    ctx: Context,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // Missing keys are sent as 5, matching the sheet's default.
    val body = JSONObject().apply { CRIT.forEach { put(it.key, ratings[it.key] ?: 5) } }
    runCatching { Api.call("/api/tracks/${track.id}/rating", "POST", Api.json(body)) as JSONObject }
        .onSuccess {
            rateHostToast(ctx, (if (stats.optJSONObject("mine") != null) "Оценка обновлена: " else "Ваш ТриВ: ") + "$meanTxt — ${trivVerdict(mean)}")
            Rate.changed.value++
            rateHostClose()
        }
        .onFailure { busy.value = false; note.value = it.message ?: "Не получилось" }
}
