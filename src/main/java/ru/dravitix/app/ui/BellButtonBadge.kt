/*
 * Draws a Material 3 badge holding the count n, coloured with accent.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Счётчик на колокольчике; больше 99 показывается как «99+».
class BellButtonBadge(private val n: Int) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Badge(containerColor = accent) {
            // For example, n = 99 shows "99" and n = 100 shows "99+"; zero or a negative n is
            // printed unchanged.
            Text(if (n > 99) "99+" else "$n")
        }
    }
}
