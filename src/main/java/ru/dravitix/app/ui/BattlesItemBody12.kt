/*
 * Renders one lazy-list row by passing the item at the index to BattleCard.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class BattlesItemBody12(
    private val items: List<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * A null entry throws NullPointerException through !!, and an index outside the list throws
     * IndexOutOfBoundsException.
     */
    @Composable
    override operator fun invoke(items: LazyItemScope, index: Int) = BattleCard(this@BattlesItemBody12.items[index]!!)

}
