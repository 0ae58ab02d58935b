/*
 * Draws a help-outline icon, tinted haze, labelled Справка for accessibility.
 */
package ru.dravitix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object CabinetHelpIconLambda { @Composable operator fun invoke() {
                // The AutoMirrored variant flips the glyph in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.HelpOutline, "Справка", tint = haze)
            } }
