/*
 * Draws the search field's clear button. The button appears only while the shared query is
 * non-empty, and pressing it sets the query to an empty string.
 */
package ru.dravitix.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material.icons.rounded.Close

internal class CatalogSearchClearIcon(
    private val q: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val query = q.value
        if (query.isNotEmpty()) {
            // The click lambda is remembered per state object q. Once the query becomes empty,
            // this branch leaves composition and the button disappears.
            val onClear = remember(q) { { q.value = "" } }
            IconButton(onClick = onClear) { clearSearchIcon() }
        }
    }
}

@Composable
private fun clearSearchIcon() =
    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Rounded.Close, "Очистить", tint = haze2)
