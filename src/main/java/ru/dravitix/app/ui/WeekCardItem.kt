/*
 * Puts WeekCard, given the raw week JSONObject as received, into a lazy list as one item.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Баннер недели отдельным lazy-элементом. */
internal class WeekCardItem(private val week: JSONObject) {
    @Composable
    fun LazyItemScope.Item() = WeekCard(week)
}
