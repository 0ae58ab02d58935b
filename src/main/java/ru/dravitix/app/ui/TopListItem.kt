/*
 * Renders one chart row in a lazy list from the TopRow that items holds at the given index, and
 * highlights the row while the player's current track is that row. The object holds the lists, the
 * coroutine scope, the queue name and the player state, and Compose calls invoke once per index. A
 * tap on a live row plays that row's track with a queue built from rows. A long press opens a
 * track sheet. Rows whose live flag is false turn off the tap, the long press, the cover link and
 * the add button.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.player.Source

/** Строка списка чарта. Серые строки — снятые с чарта (live=false). */
class TopListItem(
    private val items: List<TopRow>,
    private val scope: CoroutineScope,
    private val rows: List<TopRow>,
    private val queue: String,
    private val state: State<PlayerState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val r = items[index]
        val cur = state.value
        // The row counts as active only when the ids match and the source is not Source.Radio, so
        // the same track playing from radio leaves the row unhighlighted.
        val active = cur.track?.id == r.id && cur.source !is Source.Radio
        // On tap, every row in rows becomes a track that gets its position as the argument, and
        // tracks[index] is played. So rows must hold the same entry at each index as items, or the
        // wrong track plays. On long press, the track is always built with 0, whatever the row's
        // position.
        Row(
            Modifier.fillMaxWidth()
                .background(if (active) Ink2 else Ink)
                .combinedClickable(
                    enabled = r.live,
                    onClick = {
                        val tracks = rows.mapIndexed { i, x -> x.toTrack(i) }
                        scope.playTrack(tracks[index], tracks, queue)
                    },
                    onLongClick = {
                        openSheet(TrackSheet(r.toTrack(0), LibSource.ALL))
                    },
                )
                .padding(start = 8.dp, top = 7.dp, end = 4.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 44 dp width keeps ranks and badges lined up down the list.
            Column(
                Modifier.width(44.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    r.left,
                    color = when {
                        // The rank is compared as the string "1" and is checked before child, so a
                        // child row ranked "1" still gets Accent.
                        r.left == "1" -> Accent
                        r.child -> Haze2
                        else -> Paper
                    },
                    fontSize = if (r.child) 18.sp else 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // The badge line is drawn only when the badge is non-null.
                r.badge?.let {
                    Text(
                        it,
                        color = r.badgeColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Tapping the cover opens the song page only for live rows; a removed row gets an
            // empty Modifier and no click handler.
            AsyncImage(
                model = r.cover,
                contentDescription = "Страница песни",
                modifier = Modifier.size(50.dp)
                    .clip(RoundedCornerShape(8.dp)).background(Ink2)
                    .then(if (r.live) Modifier.clickableNoRipple {
                        openSongPage(r)
                    } else Modifier),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the title column whatever width the fixed-size parts leave.
            Column(Modifier.weight(1f)) {
                MarqueeText(
                    r.title,
                    color = when {
                        // Active is checked first, so a playing row shows Accent even though it is
                        // also live.
                        active -> Accent
                        r.live -> Paper
                        else -> Haze2
                    },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    r.author, color = Haze, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (!r.live) {
                    Text("снята из каталога", color = Haze2, fontSize = 12.sp)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    r.right,
                    color = Paper,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The secondary value under the right-hand number appears only when rightSub is
                // set.
                if (r.rightSub != null) {
                    Text(
                        r.rightSub,
                        color = Haze2,
                        fontSize = 11.sp,
                    )
                }
            }
            // The add button passes the row's track, built with position 0, to switchTop.
            if (r.live) {
                IconButton(
                    onClick = { scope.switchTop(r.toTrack(0)) },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        Icons.Outlined.AddCircleOutline,
                        contentDescription = "В медиатеку",
                        tint = Haze2,
                        modifier = Modifier.size(20.dp),
                    )
                }
            } else {
                // This 40 dp spacer matches the IconButton size, so the right column lines up in
                // live and removed rows alike.
                Spacer(Modifier.width(40.dp))
            }
        }
    }
}
