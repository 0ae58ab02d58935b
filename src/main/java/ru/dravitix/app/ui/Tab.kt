package ru.dravitix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data-class equality compares screen lambdas by reference.
 */
internal data class Tab(val title: String, val icon: ImageVector, val screen: @Composable () -> Unit)
