/*
 * Renders a label in a row that shows how many track ids are picked. It is coloured haze2 until
 * name is non-blank and the set is non-empty, and accent after that.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Function3

private class CreateAlbumLabel(
    private val picked: MutableState<Set<Int>>,
    private val name: MutableState<String>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Skips recomposition when the changed bits report no change and the composer allows
        // skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    2140066103,
                    changed,
                    -1,
                    "ru.dravitix.app.ui.CreateAlbumDialog.<anonymous>.<anonymous> (AuthorCab.kt:1135)"
                )
            }
            // For example, name "Live" with picked {3, 7} gives "Создать · 2" in accent, while a
            // blank name keeps it haze2.
            Text(
                "Создать · ${picked.value.size}",
                color = if (name.value.isBlank() || picked.value.isEmpty()) haze2 else accent
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
