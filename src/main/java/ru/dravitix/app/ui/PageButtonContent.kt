/*
 * Supplies the "Application page" label as reusable composable row content.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Uses the same accent color as the allow-and-continue label, so both labels match.
 */
val pageButtonContent: @Composable RowScope.() -> Unit = { Text("Страница приложения", color = accent) }
