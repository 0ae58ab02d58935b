/*
 * Draws compact track cards and lays them out as a two-column grid for a lazy list. TrackCard
 * collects the liked set, the offline saved set and the signed-in user as lifecycle-aware state,
 * so it redraws when any of them changes. Its taps either navigate through Nav, open TrackSheet,
 * Rate or the full player, control playback through Hub, or launch Library.toggleLike. trackCards
 * splits the list into pairs, decides from HubState which card is current, and maps each card's
 * play callback back to the track's index in the flat list.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.tempoLabelFor
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.HubState
import ru.dravitix.app.player.Source

/** Опорный темп для подписи BPM на карточках; null — без сравнения. */
val LocalTempoRef = compositionLocalOf<Int?> { null }

/** Плотная карточка трека для сетки: обложка с кнопкой воспроизведения, метаданные и действия. */
@Composable
fun TrackCard(t: Track, playing: Boolean, current: Boolean, modifier: Modifier = Modifier, playlistId: Int? = null, onPlay: () -> Unit) {
    // These three collections are read with collectAsStateWithLifecycle, so every card recomposes
    // when likes, downloads or the session change.
    val liked by Library.liked.collectAsStateWithLifecycle()
    val saved by Offline.saved.collectAsStateWithLifecycle()
    val me by Session.me.collectAsStateWithLifecycle()
    // The scope is tied to this composition and lets the click handler call the suspending
    // Library.toggleLike.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(14.dp)
    // The border turns albumPink only for the current track. A tap on the card body opens the song
    // page, and a long press opens TrackSheet.
    Column(
        modifier.clip(shape).background(ink1).border(1.dp, if (current) albumPink else Color.White.copy(alpha = .08f), shape)
            .combinedClickable(onLongClick = { TrackSheet.show(t, playlistId) }, onClick = { Nav.song(t.id) }),
    ) {
    // The cover area has a 3:4 ratio. A tap starts playback only when this track is not already
    // current, so tapping the cover of the playing track does not restart it. The full player
    // opens in both cases.
    Box(
        Modifier.fillMaxWidth().aspectRatio(.75f).background(ink2)
            .combinedClickable(
                onLongClick = { TrackSheet.show(t, playlistId) },
                onClick = { if (!current) onPlay(); FullPlayer.open.value = true },
            ),
    ) {
        AsyncImage(t.cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // бейдж «скачано»: трек есть в офлайн-хранилище
        if (t.id in saved) Text("⬇", color = paper, fontSize = 12.sp, modifier = Modifier
            .align(Alignment.TopStart).padding(8.dp).clip(CircleShape).background(Color.Black.copy(alpha = .5f))
            .padding(horizontal = 7.dp, vertical = 2.dp))
        // The round button has its own clickable. On the current track it toggles pause through
        // Hub; on any other track it calls onPlay.
        Box(
            Modifier.align(Alignment.BottomEnd).padding(8.dp).size(40.dp).clip(CircleShape).background(paper)
                .combinedClickable(onClick = { if (current) Hub.toggle() else onPlay() }),
            contentAlignment = Alignment.Center,
        ) {
            // Pause shows only when this card is current and the hub is playing. Other cards show
            // the play icon even while something else plays.
            Icon(
                if (current && playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (current && playing) "Пауза" else "Слушать",
                Modifier.size(22.dp), tint = ink,
            )
        }
    }
    // weight(1f) lets the text column take the height left under the cover. In the grid the card
    // fills the row height, so this column stretches to match its neighbour.
    Column(Modifier.weight(weight = 1f).padding(start = 11.dp, top = 10.dp, end = 11.dp, bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An explicit track gets the "(!)" suffix. The title is accent-coloured while the track is
        // current.
        MarqueeText(t.title + if (t.explicit) "  (!)" else "", if (current) accent else paper, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        if (t.isMix) MixChip()
        // автор — тап открывает профиль
        Row(Modifier.combinedClickable { Nav.author(t.handle) }, verticalAlignment = Alignment.CenterVertically) {
            // The avatar and its spacer are drawn only when an avatar URL exists. Without one, the
            // author name starts flush left.
            if (t.authorAvatar != null) {
                AsyncImage(t.authorAvatar, null, Modifier.size(16.dp).clip(CircleShape).background(ink2),
                    contentScale = ContentScale.Crop)
                Spacer(Modifier.width(5.dp))
            }
            Text(t.author, color = haze, fontSize = 11.sp, fontFamily = mono,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // t0 is the subgenre when it is not blank, otherwise the first style tag, otherwise null.
        // For example, subgenre " " with styleTags ["lofi"] gives "lofi".
        val t0 = t.subgenre?.takeIf { it.isNotBlank() } ?: t.styleTags.firstOrNull()
        // Жанр и поджанр/стиль — интерактивные: тап = тематический фид.
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // weight(1f, fill = false) lets the two tags share the row and shrink without being
            // stretched to equal widths.
            if (t.genre.isNotBlank()) Tag(t.genre, Modifier.weight(1f, fill = false)) { Nav.open(Screen.Find(t.genre, null, null)) }
            if (t0 != null) Tag(t0, Modifier.weight(1f, fill = false)) {
                // When the second tag came from the subgenre, the feed is filtered by genre plus
                // subgenre. When it came from a style tag, it is filtered by that style alone.
                if (t0 == t.subgenre) Nav.open(Screen.Find(t.genre, t.subgenre, null)) else Nav.open(Screen.Find(null, null, t0))
            }
        }
        // Slot-грид: альбом-чип и BPM рисуются только если есть, но место они занимают всегда
        // (пустой спейсер).
        if (t.album.isNotBlank()) Box(
            Modifier.clip(RoundedCornerShape(50)).border(1.dp, albumPink.copy(alpha = .45f), RoundedCornerShape(50))
                .background(albumPink.copy(alpha = .08f)).combinedClickable { Nav.open(Screen.Album(t.handle.removePrefix("@"), t.album)) }
                .padding(horizontal = 7.dp, vertical = 2.dp),
        ) { MarqueeText("◉ " + t.album, paper, 10.sp, fontFamily = mono) }
        else Spacer(Modifier.height(20.dp))
        // The BPM label is formatted relative to LocalTempoRef. A tap searches by the rounded
        // tempo, so 127.6 becomes 128. The 20dp and 16dp spacers in the else branches keep empty
        // slots the same height across cards.
        if (t.bpm != null) Text(
            t.tempoLabelFor(LocalTempoRef.current),
            Modifier.height(16.dp).combinedClickable { Nav.open(Screen.Find(bpm = t.bpm!!.roundToInt())) },
            color = haze, fontSize = 10.sp, fontFamily = mono, maxLines = 1,
        )
        else Spacer(Modifier.height(16.dp))
        // лайк — отдельной кнопкой слева, остальные действия — в ⋮ (TrackSheet).
        Spacer(Modifier.weight(1f))
        // The Spacer with weight(1f) above pushes this action row to the bottom of the card.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // This Boolean shadows the collected liked set for the rest of the row.
            val liked = t.id in liked
            // Сердце — отдельная пилюля: бордер всегда, подложка при лайке; счётчик учитывает локальный лайк.
            // Без входа тап ведёт на вкладку аккаунта.
            Row(
                Modifier.clip(RoundedCornerShape(50))
                    .border(1.dp, if (liked) accent else Color.White.copy(alpha = .16f), RoundedCornerShape(50))
                    .background(if (liked) accent.copy(alpha = .14f) else Color.Transparent)
                    .combinedClickable {
                        // Without a signed-in user, a tap clears navigation and switches to tab 4.
                        // Otherwise it launches the like toggle.
                        if (me == null) { Nav.clear(); currentTab.value = 4 } else scope.launch { Library.toggleLike(ctx, t) }
                    }
                    .padding(horizontal = 9.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    "Мне нравится", Modifier.size(14.dp), tint = if (liked) accent else paper,
                )
                Spacer(Modifier.width(4.dp))
                // t.votes comes with the track and already reflects t.voted, so the local like
                // state shifts it by one. With votes 10 and voted false, a local like shows 11.
                // With voted true and the like removed, it shows 9.
                val votes = t.votes + when { liked && !t.voted -> 1; !liked && t.voted -> -1; else -> 0 }
                // The same plays() formatter is used for the vote count and for the listen count.
                Text(plays(votes), color = paper, fontSize = 12.sp, fontFamily = mono)
            }
            // This flexible spacer pushes the listen count and the icons after it to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Счётчик прослушиваний — прижат вправо.
            Text(plays(t.plays) + " 🎧", color = haze2, fontSize = 11.sp, fontFamily = mono, maxLines = 1)
            // ⚔ Баттл: нет цели → нет иконки.
            battleTarget(t)?.let { to ->
                Text("⚔️", Modifier.padding(start = 2.dp).clip(CircleShape).combinedClickable { Nav.open(to) }.padding(5.dp), fontSize = 14.sp)
            }
            // Оценка: на своём треке иконка скрыта.
            if (t.userId == 0 || me == null || t.userId != me!!.id) Box(
                Modifier.size(28.dp).clip(CircleShape).combinedClickable { Rate.open(t) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Star, "Оцени ТриВ песни", Modifier.size(17.dp), tint = Color(0xFFFDE047)) }
            // The ⋮ button opens the same TrackSheet as a long press, with the same playlistId.
            Box(
                Modifier.size(28.dp).clip(CircleShape).combinedClickable { TrackSheet.show(t, playlistId) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.MoreVert, "Действия с песней", Modifier.size(18.dp), tint = haze2) }
        }
    }
    }
}

/** Сетка треков — по две карточки в строку. Высота строки = по самой высокой карточке (IntrinsicSize.Max). */
fun androidx.compose.foundation.lazy.LazyListScope.trackCards(
    list: List<Track>, s: HubState, playlistId: Int? = null,
    onPlay: (Int) -> Unit,
) {
    // chunked(2) yields pairs, and the last row holds one track when the list length is odd.
    val rows = list.chunked(2)
    // Each row's key is the first track's id with a "c" prefix, so a row keeps its identity while
    // its first track stays the same.
    itemsIndexed(rows, key = { _, r -> "c${r.first().id}" }) { ri, row ->
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Max).padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
        ) {
            // A card counts as current only when the hub's track id matches and the source is not
            // Radio, so radio playback highlights no card.
            row.forEachIndexed { ci, t ->
                TrackCard(t, s.playing, s.track?.id == t.id && s.source !is Source.Radio, Modifier.weight(1f).fillMaxHeight(),
                    playlistId = playlistId) {
                    // The grid position maps back to the flat list index. Row 3, column 1 gives 3
                    // * 2 + 1 = 7.
                    onPlay(ri * 2 + ci)
                }
            }
            // Край списка: нечётная последняя строка — пустая колонка, не растягиваем единственную карточку на ширину.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
