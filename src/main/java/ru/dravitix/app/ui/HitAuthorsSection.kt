/*
 * Builds the authors strip from a list of tracks by passing HitRow a title and a block that calls
 * item once per track in list order. Each entry is an 84 dp column holding a round avatar and the
 * author's name, and tapping it calls Nav.author with that track's handle. Tracks are not
 * deduplicated, so an author who appears in two tracks gets two entries. When hitAuthors is empty,
 * HitRow still receives the title.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.dravitix.app.net.Track

// Horizontal row of author avatars; tapping one opens that author.
internal class HitAuthorsSection(private val hitAuthors: kotlin.collections.List<Track>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 84 dp column is 20 dp wider than the 64 dp avatar, which leaves 10 dp on each side
        // for a longer name.
        HitRow("АВТОРЫ") { for (track in hitAuthors) item { Column(modifier = Modifier.width(84.dp).clickableNoRipple { Nav.author(track.handle) }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The ink2 background fills the clipped circle behind the image, so the slot stays
            // visible until the avatar loads.
            AsyncImage(model = track.authorAvatar, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(64.dp).clip(CircleShape).background(ink2))
            Text(track.author, color = paper, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        } } }
    }
}
