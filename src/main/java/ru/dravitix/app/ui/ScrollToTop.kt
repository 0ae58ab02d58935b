/*
 * Suspends while the lazy list animates its scroll back to item 0.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(list: LazyListState) {
    list.animateScrollToItem(0)
}
