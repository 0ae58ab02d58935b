/*
 * Shows the given empty-state message as text with 24dp padding in the haze colour, inside a
 * lazy-list item.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TopListEmptyItem(
    val empty: String,
) {
    @Composable
    fun LazyItemScope.Render() {
        Text(empty, Modifier.padding(24.dp), color = haze)
    }
}
