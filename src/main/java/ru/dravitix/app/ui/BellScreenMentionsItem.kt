/*
 * Builds one lazy-list row whose subtitle and count both come from mentions in the shared
 * BellState.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Секция «Эфирный чат»: число упоминаний или общая лента. */
class BellScreenMentionsItem(private val state: State<BellState>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // With mentions = 4 this reads "Вас упомянули: 4"; with 0 or fewer it falls back to the
        // feed text.
        val sub = if (state.value.mentions > 0) "Вас упомянули: ${state.value.mentions}" else "Общая лента портала"
        // Click order: Nav.clear(), then Hangout.part = 0, then currentTab = 2.
        NfRow("Эфирный чат", sub, state.value.mentions, onClick = { Nav.clear(); Hangout.part.value = 0; currentTab.value = 2 })
    }
}
