/*
 * Suspends while the lazy list animates its scroll to item index i.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItem(
    list: LazyListState,
    i: Int,
) {
    list.animateScrollToItem(i)
}
