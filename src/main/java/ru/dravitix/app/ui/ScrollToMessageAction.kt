/*
 * Wraps the row list, a coroutine scope and the list state as a callback that scrolls to the row
 * holding a given message id.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToMessageAction(
    private val items: List<Row_>,
    private val scope: CoroutineScope,
    private val list: LazyListState,
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        // Only Row_.M rows hold messages, and the first match gives the index: if id 7 sits in the
        // third row, idx is 2.
        val idx = items.indexOfFirst { it is Row_.M && it.m.id == id }
        // An id with no matching row gives -1, so nothing scrolls.
        if (idx >= 0) {
            scope.launch {
                scrollToItem(
                    list,
                    idx,
                )
            }
        }
    }
}
