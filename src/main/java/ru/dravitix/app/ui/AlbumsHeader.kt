/*
 * Builds the bold heading above the track list from two optional parts: the track count, and the
 * album count taken from shared state.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.MyTrack

/** Заголовок списка треков отдельным lazy-элементом. */
internal class AlbumsHeader(
    private val tracks: List<MyTrack>?,
    private val albumsDelegate: MutableState<List<Author.Album>>,
) {
    @Composable
    fun LazyItemScope.Item() {
        // Example: 12 tracks and 3 albums give "Мои песни · 12   Альбомов · 3". Null tracks drop
        // the first count, and an empty album list drops the second part.
        val head = "Мои песни" + (tracks?.let { " · ${it.size}" } ?: "") +
            if (albumsDelegate.value.isNotEmpty()) "   Альбомов · ${albumsDelegate.value.size}" else ""
        Text(head, Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 8.dp),
            color = paper, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    }
}
