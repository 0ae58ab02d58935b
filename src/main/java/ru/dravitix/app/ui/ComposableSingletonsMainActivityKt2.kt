/*
 * Holds a stored composable lambda that only calls NavigatorScreen with no arguments.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable

internal val ComposableSingletonsMainActivityKt2: @Composable () -> Unit = {
    NavigatorScreen()
}
