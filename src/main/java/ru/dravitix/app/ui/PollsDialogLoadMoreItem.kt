/*
 * Shows one full-width row in a lazy list that offers to load more results for a polls dialog. The
 * shared `more` flag chooses what the row shows and marks a load as running. A click sets `more`
 * to true first, then launches `PollsDialogLoadMore` in the caller's scope with the current tab
 * and the `found`, `page`, `tab` and `more` states.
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

@Composable
fun LazyItemScope.PollsDialogLoadMoreItem(
    scope: CoroutineScope,
    found: ChatFound,
    more: MutableState<Boolean>,
    tab: MutableState<String>,
    page: MutableState<ChatFound?>
) {
    Box(Modifier.fillMaxWidth().padding(10.dp), contentAlignment = Alignment.Center) {
        // While `more` is true the spinner replaces the button, so no second load can start until
        // `more` is cleared.
        if (more.value) {
            CircularProgressIndicator(Modifier.size(22.dp), color = accent, strokeWidth = 2.dp)
        } else {
            // Setting `more` before the launch makes the spinner appear on the next recomposition,
            // even before the coroutine runs.
            TextButton(
                onClick = {
                    more.value = true
                    // The tab is read at click time, before the load starts
                    val currentTab = tab.value
                    scope.launch { with(PollsDialogLoadMore(currentTab, found, page, tab, more)) { invoke() } } }) { Text("Загрузить ещё") }
        }
    }
}
