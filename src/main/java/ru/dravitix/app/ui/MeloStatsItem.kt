/*
 * Shows a row of four equal-width tappable statistics. The first two counts come from the nullable
 * listener when present, otherwise from the liked set and the playlist list. The callers supply
 * the tap actions and the scroll target.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dravitix.app.net.Listener
import ru.dravitix.app.net.Playlist

@Composable
internal fun LazyItemScope.MeloStatsItem(
    lisDelegate: MutableState<Listener?>,
    onLikes: () -> Unit,
    scope: CoroutineScope,
    list: LazyListState,
    plIndex: Int,
    likedDelegate: State<Set<Int>>,
    plsDelegate: State<List<Playlist>>,
) {
    // Read once so every Stat in this composition sees the same listener; null changes the likes
    // fallback and shows dashes for the last two.
    val lis = lisDelegate.value
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Stat(
            modifier = Modifier.weight(1f),
            value = "${lis?.likes ?: likedDelegate.value.size}",
            label = "мне нравится",
            onClick = onLikes,
        )
        Stat(
            modifier = Modifier.weight(1f),
            value = "${plsDelegate.value.size}",
            label = "плейлистов",
            onClick = remember(scope, list, plIndex) {
                { scope.launch { list.animateScrollToItem(plIndex) } }
            },
        )
        Stat(
            modifier = Modifier.weight(1f),
            value = "${lis?.listened ?: "—"}",
            label = "песен слушал",
            onClick = {},
        )
        Stat(
            modifier = Modifier.weight(1f),
            value = "${lis?.completed ?: "—"}",
            label = "дослушал",
            onClick = {},
        )
    }
}
