/*
 * Draws the move-up arrow, tinted Paper for any index above zero and Ink2 for the first item.
 */
package ru.dravitix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ReorderUpIcon(i: Int) {
    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Выше",
        tint = if (i > 0) Paper else Ink2)
}
