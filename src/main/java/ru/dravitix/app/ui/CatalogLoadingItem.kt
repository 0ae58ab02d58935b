/*
 * Shows the Loading composable as a list item. It reads err on each composition, so a new error
 * text redraws it.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatalogLoadingItem(
    private val err: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Loading(err.value)
    }
}
