/*
 * Renders the tempo row's reset chip, marked while no tempo is chosen; clicking it sets tempo to
 * null.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// «Любой» чип — сбрасывает выбранный темп.
internal class CatalogTempoAllChip(
    private val tempo: MutableState<String?>,
) {
    @Composable
    fun Content() {
        Chip("Любой", tempo.value == null, { tempo.value = null })
    }
}
