/*
 * Renders one selectable small chip per day option, labelled through plural with the three Russian
 * word forms for "day".
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Варианты срока.
 */
@Composable
private fun FlowRowScope.RiddleNewScreenDaysContent(
    dayOptions: List<Int>,
    daysState: MutableIntState,
) {
    for (d in dayOptions) {
        // A chip shows as selected only when its value equals the stored days; clicking it stores
        // d, so at most one is selected.
        RSmall(
            plural(d, "день", "дня", "дней"),
            riddleNewScreenDays(daysState) == d,
        ) { setRiddleNewScreenDays(daysState, d) }
    }
}
