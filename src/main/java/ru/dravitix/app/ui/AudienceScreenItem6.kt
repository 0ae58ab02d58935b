/*
 * Renders a lazy-list item from the JSONObject d: a heading, a subtitle with the rounded
 * top10_pct, then one Bar for each entry of buckets.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.math.roundToInt
import org.json.JSONObject
import ru.dravitix.app.net.str

internal class AudienceScreenItem6(private val d: JSONObject) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    H2("Сколько слушает один человек")
    // top10_pct must be numeric, because optDouble gives NaN for a missing key and roundToInt
    // throws on NaN; 12.5 rounds to 13.
    Sub("Первые 10 слушателей дали ${d.optDouble("top10_pct").roundToInt()}% всех часов. Справа — сколько людей в группе и их доля в часах.")
    objs(d.optJSONArray("buckets")).forEach {
        Bar(
            it.str("name"), it.optDouble("w"),
            "${it.str("people_txt")} чел.",
            "${it.optDouble("pct").roundToInt()}% часов"
        )
    }
    }
}
