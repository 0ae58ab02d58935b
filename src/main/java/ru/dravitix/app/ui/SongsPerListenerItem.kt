/*
 * Draws one bar per "reach" row, scaling each row's song count against the largest count.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject
import ru.dravitix.app.net.str

internal class SongsPerListenerItem(private val d: JSONObject) {
    @Composable operator fun invoke(item: LazyItemScope) {
        H2("Сколько людей услышало каждую песню")
        Sub("Все ${d.optInt("public")} песен в общем доступе по числу разных слушателей за 28 дней.")
        val reach = objs(d.optJSONArray("reach"))
        // Kept at least 1, so empty or all-zero data never divides by zero; counts 5 and 20 give
        // ratios 0.25 and 1.0.
        val max = (reach.maxOfOrNull { it.optInt("songs") } ?: 1).coerceAtLeast(1)
        for (rr in reach) Bar(str(rr, "name"), rr.optInt("songs").toDouble() / max, "${rr.optInt("songs")} песен", null)
    }
}
