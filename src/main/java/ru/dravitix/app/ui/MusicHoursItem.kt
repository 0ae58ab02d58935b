/*
 * Plots total music hours per day as a line, each point labelled with its date, hours and listener
 * count.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject
import ru.dravitix.app.net.str

internal class MusicHoursItem(private val d: JSONObject) {
    @Composable operator fun invoke(item: LazyItemScope) {
        H2("Часы музыки по дням")
        Sub("Сколько прозвучало у всех слушателей за сутки.")
        val days = objs(d.optJSONArray("days"))
        // The index passed to the label lambda matches days, since the points are mapped from it
        // in the same order.
        LineChart(days.map { str(it, "day") to it.optDouble("hours") }, { "${n1(it)} ч" }) { i ->
            val xd = days[i]
            "${dm(str(xd, "day"))} · ${n1(xd.optDouble("hours"))} ч музыки · ${xd.optInt("listeners")} слушателей"
        }
    }
}
