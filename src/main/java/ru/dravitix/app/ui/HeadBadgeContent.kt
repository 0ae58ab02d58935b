/*
 * Draws a white badge count, capped for display: 99 shows as 99, 100 or more as 99+.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Текст бейджа: число, свыше 99 — «99+».
class HeadBadgeContent(private val n: Int) {
    @Composable
    operator fun RowScope.invoke() { Text(if (n > 99) "99+" else "$n", color = Color.White) }
}
