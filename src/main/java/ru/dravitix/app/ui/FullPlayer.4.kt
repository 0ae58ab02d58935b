package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.JoinInner
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.dravitix.app.net.Track
import ru.dravitix.app.player.Hub

// The FeedSlide composable lays out one track card: cover, header, side buttons,
// title, author and tags.
@Composable
private fun FeedSlide(track: Track?, header: String, open: Boolean, liked: Set<Int>,
                      canAdmin: Boolean, onLike: (Track) -> Unit,
                      onRemix: () -> Unit, onClose: () -> Unit,
                      myCommentCount: Int?, onComments: () -> Unit) {
    val ctx = LocalContext.current
    // This is computed once per composition. The gift button below appears only when it is
    // non-null.
    val order = track?.let { orderTarget(it) }
    // Tapping empty slide area toggles playback through Hub. Buttons and text with their own click
    // handlers take the tap first.
    Box(Modifier.fillMaxSize().clickableNoRipple { Hub.toggle() }, contentAlignment = Alignment.TopStart) {
        // обложка на весь слайд
        AsyncImage(track?.cover, null,
            modifier = Modifier.fillMaxSize().background(ink), contentScale = ContentScale.Crop)
        // градиент сверху и снизу
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0f to Color.Black.copy(alpha = 0.35f), 0.18f to Color.Transparent,
            0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.88f))))
        // подпись вверху
        Text(header, modifier = Modifier.statusBarsPadding().padding(start = 18.dp, top = 18.dp),
            color = paper.copy(alpha = 0.72f), fontSize = 12.sp, fontFamily = mono)
        // With no track, only the cover background, gradient and header are drawn. No buttons or
        // info are shown.
        if (track != null) {
            // правые кнопки
            Column(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 14.dp,
                bottom = 46.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val likedNow = track.id in liked
                SideBtn(if (likedNow) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (likedNow) accent else paper,
                    (track.votes + when { likedNow && !track.voted -> 1; !likedNow && track.voted -> -1; else -> 0 }).toString(), null) { onLike(track) }
                SideBtn(Icons.Filled.Star, Color(0xFFFDE047), null, null) { Rate.open(track) }
                SideBtn(Icons.Filled.Mic, paper, null, null) { onRemix() }
                SideBtn(Icons.Filled.Add, paper, null, null) { TrackSheet.show(track) }
                SideBtn(Icons.Filled.Share, paper, null, null) { shareTrack(ctx, track) }
                battleTarget(track)?.let {
                    // Every action that navigates calls onClose first, then Nav.
                    SideBtn(null, paper, null, "⚔️") { onClose(); Nav.open(it) }
                }
                // The donate circle appears only when donateFirst returns a target for this track.
                donateFirst(track)?.let { d -> BearCircle(46.dp, onClick = { donateClick(ctx, d, track) }) }
                SideBtn(Icons.Filled.JoinInner, paper, null, null) { onClose(); Nav.open(Screen.Similar(track.id, track.title)) }
                // The count is shown only when myCommentCount is non-null. A null hides the label.
                SideBtn(Icons.Filled.ChatBubbleOutline, paper, myCommentCount?.toString(), null) { onComments() }
                order?.let { SideBtn(Icons.Filled.CardGiftcard, paper, null, null) { onClose(); Nav.open(it) } }
                SideBtn(Icons.Filled.QrCode2, paper, null, null) { Qr.show("/t/${track.id}", track.title) }
                Text("${track.plays} 🎧", color = paper.copy(alpha = 0.7f), fontSize = 12.sp, fontFamily = mono)
            }

            // инфо снизу
            Column(Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(start = 16.dp, end = 80.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Explicit tracks get "  (!)" appended to the title, inside the two-line
                // ellipsized limit.
                Text(track.title + if (track.explicit) "  (!)" else "",
                    modifier = Modifier.clickableNoRipple { onClose(); Nav.song(track.id) },
                    color = paper, fontSize = 20.sp, fontFamily = unbounded, fontWeight = FontWeight.ExtraBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 25.sp)
                Row(Modifier.padding(top = 8.dp).clickableNoRipple { onClose(); Nav.author(track.handle) },
                    verticalAlignment = Alignment.CenterVertically) {
                    // The spacer is tied to the avatar, so without one the author name starts
                    // flush left.
                    if (track.authorAvatar != null) {
                        AsyncImage(track.authorAvatar, null,
                            modifier = Modifier.size(22.dp).clip(RoundedCornerShape(50)).background(ink2),
                            contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(track.author, color = paper.copy(alpha = 0.82f), fontSize = 13.sp, fontFamily = mono,
                        maxLines = 1)
                }
                // теги: жанр, поджанр, стили, BPM, альбом
                val tags = listOf(track.genre, track.subgenre).filter { it.isNotBlank() } + track.styleTags.take(3)
                // The FlowRow and its 10dp top padding appear only when there is at least one
                // chip, so an untagged track leaves no empty gap.
                if (tags.isNotEmpty() || track.album.isNotBlank() || track.bpm != null) {
                FlowRow(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // At most five chips appear here: genre, subgenre, and the first three style
                    // tags.
                    tags.forEachIndexed { i, t ->
                        Text(t, modifier = Modifier.clip(RoundedCornerShape(50))
                            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                            .background(Color.Black.copy(alpha = 0.25f))
                            .clickableNoRipple {
                                onClose()
                                // The index counts chips after blank genre and subgenre are
                                // dropped. So index 0 is the genre only when the genre is
                                // non-blank, and index 1 is the subgenre only when it matches t.
                                // Any other chip is searched as a style tag.
                                when (i) {
                                    0 -> if (track.genre.isNotBlank()) Nav.open(Screen.Find(track.genre, null, null))
                                         else Nav.open(Screen.Find(null, null, t))
                                    1 -> if (track.subgenre.isNotBlank() && t == track.subgenre) Nav.open(Screen.Find(track.genre, track.subgenre, null))
                                         else Nav.open(Screen.Find(null, null, t))
                                    else -> Nav.open(Screen.Find(null, null, t))
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = paper, fontSize = 11.sp, fontFamily = mono, maxLines = 1)
                    }
                    if (track.bpm != null) {
                        Text(track.tempoLabel,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.25f))
                                .clickableNoRipple { onClose(); Nav.open(Screen.Find(bpm = Math.round(track.bpm!!.toDouble()).toInt())) }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = paper, fontSize = 11.sp, fontFamily = mono, maxLines = 1)
                    }
                    if (track.album.isNotBlank()) {
                        Text("◉ ${track.album}",
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .border(1.dp, albumPink.copy(alpha = 0.6f), RoundedCornerShape(50))
                                .background(albumPink.copy(alpha = 0.15f))
                                .clickableNoRipple { onClose(); Nav.open(Screen.Album(track.handle.removePrefix("@"), track.album)) }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = paper, fontSize = 11.sp, fontFamily = mono, maxLines = 1)
                    }
                }
                }  // /if tags
            }
        }
    }
}
