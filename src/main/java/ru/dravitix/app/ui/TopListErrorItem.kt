/*
 * Shows the given error string as text with 24dp padding in the haze colour, styled the same way
 * as the empty-state item.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TopListErrorItem(
    val err: String,
) {
    @Composable
    fun LazyItemScope.Render() {
        Text(err, Modifier.padding(24.dp), color = haze)
    }
}
