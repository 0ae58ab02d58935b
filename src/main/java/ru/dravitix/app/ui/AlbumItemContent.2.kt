package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.dravitix.app.net.Track

// Элемент ленты «Альбомы»: обложка, название и число песен альбома;
// по клику открывается экран альбома.
internal class AlbumItemContent(private val items: List<String>, private val albums: Map<String, List<Track>>, private val handle: String) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val name = items[index]
        // getValue throws if an entry in items is not a key in albums, so both must stay in step.
        val tracks = albums.getValue(name)
        // The column is fixed at 120dp to match the cover, and a click anywhere on it opens the
        // album.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier
            .width(120.dp).clickableNoRipple { Nav.open(Screen.Album(handle, name)) }) {
            // обложка — от самого раннего трека альбома
            val cover = tracks.minByOrNull { it.createdAt }?.cover
            // An empty album gives a null cover model, leaving only the ink2 background.
            AsyncImage(model = cover, contentDescription = null,
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)).background(ink2),
                contentScale = ContentScale.Crop)
            MarqueeText(name, color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The count label comes from tracks.size, and plural is given three noun forms to
            // choose from.
            Text(plural(tracks.size, "песня", "песни", "песен"),
                color = haze2, fontSize = 12.sp)
        }
    }

}
