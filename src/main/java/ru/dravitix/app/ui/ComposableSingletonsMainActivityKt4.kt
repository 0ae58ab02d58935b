/*
 * Holds a stored composable lambda that only calls RadioScreen with no arguments.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable

internal val ComposableSingletonsMainActivityKt4: @Composable () -> Unit = {
    RadioScreen()
}
