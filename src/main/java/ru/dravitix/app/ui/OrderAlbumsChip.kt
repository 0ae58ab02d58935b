/*
 * Renders a chip that is never marked chosen; tapping only sets orderDelegate to true, and nothing
 * here resets it.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Чип «порядок альбомов» отдельным lazy-элементом. */
internal class OrderAlbumsChip(private val orderDelegate: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Item() = Chip("⇅ Порядок альбомов", false) { orderDelegate.value = true }
}
