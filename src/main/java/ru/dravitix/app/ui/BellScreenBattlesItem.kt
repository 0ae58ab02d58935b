/*
 * Supplies one lazy-list row showing the battles count from the shared BellState.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Секция «Вам бросили вызов на батл». */
class BellScreenBattlesItem(private val state: State<BellState>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The count is read from state.value, so the row recomposes on a new BellState; clicking
        // runs Nav.clear() and then sets currentTab to 7.
        NfRow("Вам бросили вызов на батл", "Примите или откажитесь", state.value.battles,
            onClick = { Nav.clear(); currentTab.value = 7 })
    }
}
