/*
 * Immutable value made of an icon vector and three strings, compared by value as a data class.
 */
package ru.dravitix.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Point(val icon: ImageVector, val tab: String, val title: String, val text: String)
