/*
 * Renders the lazy-list row at an index by handing that JSON item and the shared now value to
 * EventRow.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class EventItemContent(
    private val items: List<JSONObject>,
    private val now: Double,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        EventRow(item, now)
    }
}
