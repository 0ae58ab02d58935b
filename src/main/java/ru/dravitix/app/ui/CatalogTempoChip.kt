/*
 * Renders one tempo chip that toggles the shared tempo state between k and null.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Чип темпа: подпись и счётчик.
internal class CatalogTempoChip(
    private val label: String,
    private val tempoCnt: Map<String, Int>,
    private val k: String,
    private val tempo: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // The count is looked up by k and shows 0 when tempoCnt has no entry for it.
        Chip("$label  ${tempoCnt[k] ?: 0}", tempo.value == k, { tempo.value = if (tempo.value == k) null else k })
    }
}
