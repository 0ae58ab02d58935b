/*
 * Draws the filled notifications icon, tinted with paper.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class BellButtonIcon(private val n: Int) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // The count n appears only in the content description, so n = 3 gives "Оповещения: 3" for
        // accessibility services and changes nothing visible.
        Icon(Icons.Filled.Notifications, contentDescription = "Оповещения: $n", tint = paper)
    }
}
