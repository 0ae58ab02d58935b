/*
 * Renders one week chip in a lazy list: it compares the item's week key with the current week and
 * passes a remembered click handler to Chip.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject
import ru.dravitix.app.net.str

/** Чип недели в списке; выбранной считается неделя из [d], а без неё — из [weekState]. */
class WeekChartItemContent(
    private val items: List<*>,
    private val d: JSONObject?,
    private val weekState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val obj = items[i] as JSONObject
        val weekKey = str(obj, "week")
        val label = "неделя " + obj.optInt("num")
        // When d is non-null its week wins, even if weekState differs.
        val current = d?.let { str(it, "week") } ?: weekChartLambda17(weekState)
        val selected = weekKey == current
        // Keyed on weekState and weekKey, so the handler is rebuilt only when either changes.
        val onClick = remember(weekState, weekKey) { { weekChartLambda18(weekState, weekKey) } }
        Chip(label, selected, onClick)
    }
}
