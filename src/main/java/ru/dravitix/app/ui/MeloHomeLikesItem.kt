/*
 * Adds one lazy-list item for the liked-tracks section. A header always appears, and its link
 * label is set only when the liked set is non-empty. Below it comes either an empty-state hint or
 * two equal-width buttons, each running its playback work through act with the given scope and
 * context.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dravitix.app.net.Library
import ru.dravitix.app.player.Hub

/**
 * Reading liked.value inside the item content makes Compose redraw this item when the liked set
 * changes.
 */
internal fun LazyListScope.likesItem(liked: State<Set<Int>>, scope: CoroutineScope, ctx: Context, onLikes: () -> Unit) {
        item {
            Section("Мне нравится", if (liked.value.isNotEmpty()) "Все →" else null, onLikes)
            if (liked.value.isEmpty()) Hint("Пока пусто")
            else Row(Modifier.padding(horizontal = 16.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
                BigButton(Icons.Filled.PlayArrow, "Слушать", Modifier.weight(1f)) { act(scope, ctx) { playLikedFirst() } }
                BigButton(Icons.Filled.Shuffle, "Вперемешку", Modifier.weight(1f)) {
                    // Liked tracks are fetched when the button is pressed, and shuffled() reorders
                    // a new list, not the fetched one.
                    act(scope, ctx) { Hub.playQueue("Мне нравится", Library.likedTracks().shuffled(), 0) }
                }
            }
        }
}
