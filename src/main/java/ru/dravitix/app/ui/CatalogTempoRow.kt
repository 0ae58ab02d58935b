/*
 * Lays out the tempo filter as a horizontal lazy row: a caption, the reset chip, then one chip per
 * entry of TEMPOS, each showing its label and the count from tempoCnt. Every chip writes the same
 * tempo state, so choosing one replaces any earlier choice.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dravitix.app.net.TEMPOS

// Строка темпа: метка, «Любой» и чип на каждый темп из TEMPOS.
internal class CatalogTempoRow(
    private val tempo: MutableState<String?>,
    private val tempoCnt: Map<String, Int>,
) {
    @Composable
    fun Content() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            item { Text("Темп") }
            item { CatalogTempoAllChip(tempo).Content() }
            // The chips come from TEMPOS rather than tempoCnt, so a tempo that is missing from
            // tempoCnt still gets a chip.
            for ((k, label) in TEMPOS) {
                item { CatalogTempoChip(label, tempoCnt, k, tempo).Content() }
            }
        }
    }
}
