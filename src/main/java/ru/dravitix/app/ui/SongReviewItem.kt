/*
 * Wraps ReviewBlock as a lazy list item, passing the review, the track and the current values of
 * the rank and view states.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Track

/** Блок рецензии. r/t/rank/view — из SongScreen. */
class SongReviewItem(
    private val r: JSONObject?,
    private val t: Track?,
    private val rank: MutableState<JSONObject>,
    private val view: MutableState<JSONObject?>,
) {
    @Composable fun LazyItemScope.Content() {
        // Reading rank.value and view.value here means that a change to either state redraws the
        // block.
        ReviewBlock(r, rank.value, view.value, t)
    }
}
