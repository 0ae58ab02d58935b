/*
 * Renders a lazy-list item from d: a heading, a subtitle, then one Bar for each entry of sources,
 * carrying its name, w, hours via n1 and people count.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject
import ru.dravitix.app.net.str

internal class AudienceScreenItem8(private val d: JSONObject) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    H2("Где включают музыку")
    Sub("Часы по месту, откуда запустили песню, и сколько разных людей слушали оттуда.")
    objs(d.optJSONArray("sources")).forEach {
        // Unlike the bars for buckets and groups, this bar's labels carry no percentage, only
        // hours and the people count.
        Bar(
            it.str("name"), it.optDouble("w"),
            "${n1(it.optDouble("hours"))} ч",
            "${it.str("people_txt")} чел."
        )
    }
    }
}
