/*
 * Renders one sub-genre chip that toggles the shared sub state between k and null.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Один подраздел: повторное нажатие снимает выбор.
internal class CatalogGenreChip(
    private val k: String,
    private val n: Int,
    private val sub: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // Tapping a chip whose k is already chosen clears sub; any other value is replaced by k.
        Chip("$k  $n", sub.value == k, { sub.value = if (sub.value == k) null else k })
    }
}
