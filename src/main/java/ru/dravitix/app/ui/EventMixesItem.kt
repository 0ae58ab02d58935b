/*
 * Places the mixes block for the given event id into a lazy list.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.EventMixesItem(id: Int) {
    MixesBlock(id)
}
