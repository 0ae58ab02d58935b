/*
 * Renders the week's fresh songs as a titled card row; tapping a card plays week.fresh under the
 * same title, starting at that card's index.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.net.Week

class WeekFreshSongsItem(
    private val week: Week,
    private val scope: CoroutineScope,
    private val context: Context,
) {

    @Composable
    fun LazyItemScope.Content() {
        Section("Новые песни")
        // The click lambda is remembered with week, scope and context as keys, so CardRow gets the
        // same instance across recompositions until one of them changes.
        CardRow(
            week.fresh,
            remember(week, scope, context) {
                { index: Int ->
                    act(scope, context) { playCards("Новые песни", week.fresh, index) }
                }
            },
        )
    }
}
