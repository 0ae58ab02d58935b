/*
 * Supplies the "Allow and continue" label as reusable composable row content.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this lambda fill row-based slots such as Material3 Button content.
 */
val allowAndContinueContent: @Composable RowScope.() -> Unit = { Text("Разрешить и продолжить", color = accent) }
