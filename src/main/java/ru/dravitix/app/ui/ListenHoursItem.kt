/*
 * Shows a heading, a subtitle and WeeksChart fed with the rows of the "weeks" array, leaving all
 * per-week detail to that chart.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ListenHoursItem(private val d: JSONObject) {
    @Composable operator fun invoke(item: LazyItemScope) {
        H2("Сколько людей слушает каждую неделю")
        Sub("Цветная часть — слушали и раньше, светлая — пришли впервые. Нажмите на неделю, чтобы увидеть часы и возврат.")
        WeeksChart(objs(d.optJSONArray("weeks")))
    }
}
