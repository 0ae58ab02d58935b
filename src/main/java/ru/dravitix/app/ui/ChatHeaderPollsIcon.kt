/*
 * Draws the header's poll icon from a PollCounts value.
 */
package ru.dravitix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ru.dravitix.app.chat.PollCounts

@Composable
internal fun ChatHeaderPollsIcon(polls: PollCounts) {
                // The description uses polls.open, while the tint uses polls.unvoted. For example,
                // 2 open polls with 0 unvoted give "Голосования: 2" in haze.
                Icon(Icons.Filled.Poll, contentDescription = "Голосования: ${polls.open}",
                    tint = if (polls.unvoted > 0) paper else haze)
}
