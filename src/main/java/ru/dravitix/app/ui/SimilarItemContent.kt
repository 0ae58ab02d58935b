/*
 * Renders the heading item of a similar-songs list: a title, a caption with the number of songs,
 * and a highlighted tag that plays the whole selection. Each pair holds a track and a list of
 * strings, and only the tracks reach the player.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

internal class SimilarItemContent(
    private val head: String,
    private val list: List<Pair<Track, List<String>>>,
) {
    @Composable
    operator fun invoke(q: LazyItemScope) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(head, color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The count comes from list.size, so it counts pairs and not the strings inside them.
            Text(
                "Жанр, стиль, темп, тональность и настроение · ${plural(list.size, "песня", "песни", "песен")}",
                color = haze2,
                fontSize = 13.sp
            )
            // Keeps the play tag clear of the caption.
            Spacer(Modifier.height(10.dp))
            Tag("▶ Слушать подборку", highlighted = true) {
                // Passes the tracks in list order under the head title, with index 0.
                Hub.playQueue(head, list.map { it.first }, 0)
            }
        }
    }
}
