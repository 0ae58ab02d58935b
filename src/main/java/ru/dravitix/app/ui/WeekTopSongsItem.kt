/*
 * Renders the week's top songs as a titled card row; tapping a card plays week.top under the same
 * title, starting at that card's index.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.net.Week

class WeekTopSongsItem(
    private val week: Week,
    private val scope: CoroutineScope,
    private val context: Context,
) {

    @Composable
    fun LazyItemScope.Content() {
        Section("Песни недели")
        // The click lambda is remembered with week, scope and context as keys, so CardRow gets the
        // same instance across recompositions until one of them changes.
        CardRow(
            week.top,
            remember(week, scope, context) {
                { index: Int ->
                    act(scope, context) { playCards("Песни недели", week.top, index) }
                }
            },
        )
    }
}
