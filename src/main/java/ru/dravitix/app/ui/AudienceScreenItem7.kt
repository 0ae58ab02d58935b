/*
 * Renders a lazy-list item from d: a heading, a subtitle, then one Bar for each entry of groups,
 * labelled with its hours via n1 and with its people and rounded pct.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.math.roundToInt
import org.json.JSONObject
import ru.dravitix.app.net.str

internal class AudienceScreenItem7(private val d: JSONObject) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    H2("Авторы, меломаны и гости")
    Sub("Автор подтвердил профиль Suno, меломан вошёл, но песен не загружал, гость не входил.")
    objs(d.optJSONArray("groups")).forEach {
        // Both labels are plain text; a pct of 33.4 shows as 33%.
        Bar(
            it.str("name"), it.optDouble("w"),
            "${n1(it.optDouble("hours"))} ч",
            "${it.str("people_txt")} чел. · ${it.optDouble("pct").roundToInt()}%"
        )
    }
    }
}
