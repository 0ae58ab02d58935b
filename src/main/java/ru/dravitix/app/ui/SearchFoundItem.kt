/*
 * Renders a search-results footer: while the shared loading flag is true it shows a small
 * accent-coloured spinner, otherwise a button that sets the flag and starts loadMoreSearch in the
 * supplied scope with the query, current results and both states.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dravitix.app.chat.ChatFound

internal class SearchFoundItem(
    private val scope: CoroutineScope,
    private val query: String,
    private val found: ChatFound,
    private val moreState: MutableState<Boolean>,
    private val foundState: MutableState<ChatFound?>,
) {
    @Composable
    fun invoke(p1: LazyItemScope, p2: Int) {
        val more = moreState
        Box(Modifier.fillMaxWidth().padding(10.dp), contentAlignment = Alignment.Center) {
            // The loading flag decides what shows: while it is true only the spinner is rendered,
            // so no second load can start from this item.
            if (more.value) {
                CircularProgressIndicator(
                    Modifier.size(22.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            } else {
                // Marks loading, then fetches further results in the background
                TextButton(
                    {
                        // Set before launching, so the next recomposition swaps in the spinner
                        // even before the coroutine runs.
                        more.value = true
                        // The flag goes to loadMoreSearch, so its writes decide when the button
                        // returns.
                        scope.launch { loadMoreSearch(query, found, foundState, more) }
                    },
                ) { Text("Если там не нашёл, что нужно. Поищу ещё…", color = accent) }
            }
        }
    }
}
