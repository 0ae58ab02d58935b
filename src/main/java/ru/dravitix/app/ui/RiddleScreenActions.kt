/*
 * Shows two chips that only store "finish" or "delete" in the shared ask state and run no action
 * themselves.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Действия: завершить или удалить загадку.
 */
@Composable
internal fun FlowRowScope.RiddleScreenActions(ask: MutableState<String?>) {
    RSmall("Завершить сейчас") { setRiddleScreenAsk(ask, "finish") }
    RSmall("Удалить загадку") { setRiddleScreenAsk(ask, "delete") }
}
