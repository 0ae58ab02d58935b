/*
 * Holds a stored composable lambda that only calls Shell with no arguments.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable

internal val ComposableSingletonsMainActivityKt3: @Composable () -> Unit = {
    Shell()
}
