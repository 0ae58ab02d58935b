/*
 * Holds a BoxScope composable lambda that draws a content-less Material 3 Badge in one fixed
 * color.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val ComposableSingletonsMainActivityKt1: @Composable BoxScope.() -> Unit = {
    Badge(containerColor = Color(0xFF4ADE80))
}
