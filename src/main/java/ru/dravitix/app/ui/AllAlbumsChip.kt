/*
 * Renders the "Все" chip, which counts as chosen while the album name state is null; tapping sets
 * it back to null.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Чип «Все» отдельным lazy-элементом. */
internal class AllAlbumsChip(private val albumDelegate: MutableState<String?>) {
    @Composable
    fun LazyItemScope.Item() = Chip("Все", albumDelegate.value == null) { albumDelegate.value = null }
}
