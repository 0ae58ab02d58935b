/*
 * Draws the header of the Find screen as a column with a bold title and a grey caption naming the
 * list's kind and song count. Constructor values stay fixed per instance. Only the track list
 * passed on each call changes the count.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Track

// Шапка экрана «Найти»: заголовок и подпись с числом песен.
internal class FindScreenHeader(
    private val title: String,
    private val bpm: Int?,
    private val tag: String?,
    private val sub: String?,
    private val genre: String?
) {
    @Composable
    operator fun invoke(tracks: List<Track>) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = paper, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Priority is bpm, then tag, then sub. The sub branch shows genre, so with bpm and tag
            // null, sub set and genre "Rock", the caption names Rock.
            val kind = when {
                bpm != null -> "Темп около $bpm BPM — и вдвое медленнее или быстрее: на слух это тот же ритм"
                tag != null -> "Песни с тегом стиля «$tag»"
                sub != null -> "Поджанр жанра «$genre»"
                else -> "Жанр"
            }
            // Kind and count are joined with a middle dot. plural gets the size and three noun
            // forms to choose from.
            Text("$kind · ${plural(tracks.size, "песня", "песни", "песен")}", color = haze2, fontSize = 13.sp)
        }
    }
}
