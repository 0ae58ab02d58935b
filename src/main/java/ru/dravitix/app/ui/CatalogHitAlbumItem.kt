/*
 * Renders one album tile for a horizontal hit row. The tile shows a 110 dp cover, the album title
 * as scrolling text, and a line with the author and a count. Tapping the tile opens the album
 * screen through Nav, passing the track's handle and album name.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.dravitix.app.net.Track

internal class CatalogHitAlbumItem(
    private val track: Track,
    private val n: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier
                .width(110.dp)
                .clickableNoRipple {
                    Nav.open(
                        Screen.Album(
                            track.handle.removePrefix("@"),
                            track.album,
                        )
                    )
                },
        ) {
            // The cover is cropped to fill the square and clipped to rounded corners. The ink2
            // background is drawn inside the clip, so it shows wherever the image has not been
            // drawn.
            AsyncImage(
                model = track.cover,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(110.dp).clip(RoundedCornerShape(12.dp)).background(ink2),
            )
            MarqueeText(
                track.album,
                color = paper,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // n is the count paired with this track by the caller; author "X" with n = 5 gives "X
            // · 5", and a longer line is cut to one line ending in an ellipsis.
            Text(
                "${track.author} · $n",
                color = haze2,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
