/*
 * Returns a lazy-list item lambda that draws the battle object at each index as a card.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

private fun battlesItemContent(
    items: List<JSONObject>
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    BattleCard(items[index])
}
