/*
 * Wraps Goals so the JSON object d is rendered whenever this item is invoked.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

private class GoalsItem(private val d: JSONObject) {
    @Composable operator fun invoke(item: LazyItemScope) = Goals(d)
}
