/*
 * Draws chips in a flow row: the first chip sets sub to null, and each other chip sets sub to one
 * entry of subs; the chip matching the current value shows as selected.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class GenreSubgenreChips(
    private val subs: List<String>,
    private val sub: MutableState<String?>,
) {
@Composable
    fun FlowRowScope.Content() {
        Chip("по стилю", sub.value == null, remember {
                {
                    sub.value = null
                }
            })
        for (s in subs) {
            Chip(s, s == sub.value, remember(s) { { sub.value = s } })
        }
    }
}
