/*
 * Charts, per week, the share of starts that were played to the end, as a percentage line.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject
import ru.dravitix.app.net.str
import kotlin.math.roundToInt

internal class CompletionItem(private val d: JSONObject) {
    @Composable operator fun invoke(item: LazyItemScope) {
        H2("Дослушивают до конца")
        Sub("Доля включений вне эфира, дослушанных до последней секунды, по неделям.")
        val completion = objs(d.optJSONArray("completion"))
        val series = completion.map {
            // Zero starts plots as 0% instead of dividing by zero; 30 done of 120 starts gives
            // 25.0.
            val s = it.optInt("starts"); if (s > 0) it.optInt("done") * 100.0 / s else 0.0
        }
        // series was built from completion in order, so index i points at the same week in both
        // lists.
        LineChart(completion.mapIndexed { i, row -> str(row, "week") to series[i] }, { "${it.roundToInt()}%" }) { i ->
            "Неделя ${wk(str(completion[i], "week"))} · ${n1(series[i])}% дослушали · ${completion[i].optInt("starts")} включений"
        }
    }
}
