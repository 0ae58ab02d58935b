/*
 * Renders album entries for Compose lazy lists. AlbumItemContent draws one editable album card
 * with its cover, name, song count and action links. Most links do no work themselves: they set
 * shared MutableState flags that the caller watches, launch the caller's image picker, or start a
 * cover reset in the given coroutine scope. AuthorAlbumItemContent draws one tile of an author's
 * album strip and looks up that album's tracks by name in a map keyed by the same strings as
 * items. Both classes expose a composable invoke operator, so an instance is called like a
 * function inside a lazy-list item.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.SunoProfile
import ru.dravitix.app.net.Track

/**
 * Holds no state of its own; every user action is passed back through the constructor's launcher,
 * scope and mutable states.
 */
internal class AlbumItemContent(private val album: Author.Album, private val pickAlbCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, private val scope: CoroutineScope, private val context: Context, private val renameAlb: MutableState<Boolean>, private val orderSongs: MutableState<Boolean>, private val albRev: MutableState<Int>, private val profiles: State<List<SunoProfile>?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // The first padding gives the outer margin before the clip and background. The last
        // padding sets the inner spacing of the rounded card.
        Row(
            Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 10.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(ink1).padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(album.cover, null, Modifier.size(64.dp).clip(RoundedCornerShape(10.dp))
                .background(ink2), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the row width left after the 64dp cover and the
            // 12dp spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(album.name, color = paper, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, maxLines = 2)
                // The three Russian forms of "song" are passed to plural to match album.count.
                Text(album.count.plural("песня", "песни", "песен"),
                    color = haze2, fontSize = 13.sp)
                Text("Переименовать", color = accent, fontSize = 14.sp,
                    modifier = Modifier.padding(top = 6.dp)
                        .clickable { renameAlb.value = true })
                // The reorder link shows only from two songs up, because zero or one song has no
                // order to change.
                if (album.count >= 2) Text("⇅ Порядок песен", color = accent,
                    fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp)
                        .clickable { orderSongs.value = true })
                Text(if (album.ownCover) "Сменить обложку" else "Своя обложка",
                    color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp)
                        .clickable {
                            // This only opens the system picker. The chosen Uri reaches whatever
                            // callback the caller registered on pickAlbCover.
                            pickAlbCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        })
                // Inside launch, this is the new coroutine's scope, and the reset object is
                // invoked with it. The link shows only while a custom cover is set.
                if (album.ownCover) Text("Вернуть обложку первой песни", color = haze,
                    fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)
                        .clickable { scope.launch { AlbumCoverReset(album, albRev, context)(this) } })
                // Only the first profile is used. A null or empty list hides the album page link.
                val prof = profiles.value?.firstOrNull()
                // removePrefix turns "@name" into "name" and leaves a handle that has no "@"
                // unchanged.
                if (prof != null) Text("Страница альбома →", color = accent, fontSize = 14.sp,
                    modifier = Modifier.padding(top = 6.dp)
                        .clickable { Nav.open(Screen.Album(prof.handle.removePrefix("@"), album.name)) })
            }
        }
    }
}

// Элемент ленты «Альбомы»: обложка, название и число песен альбома;
// по клику открывается экран альбома.
internal class AuthorAlbumItemContent(private val items: List<String>, private val albums: Map<String, List<Track>>, private val handle: String) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items; the caller's item count has to match items.size.
        val name = items[index]
        // getValue throws NoSuchElementException if a name in items is missing from albums, so
        // every entry must be a key.
        val tracks = albums.getValue(name)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier
            .width(120.dp).clickableNoRipple { Nav.open(Screen.Album(handle, name)) }) {
            // обложка — от самого раннего трека альбома
            val cover = tracks.minByOrNull { it.createdAt }?.cover
            // cover is null when the album has no tracks or the earliest track has no cover.
            AsyncImage(model = cover, contentDescription = null,
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)).background(ink2),
                contentScale = ContentScale.Crop)
            MarqueeText(name, color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(plural(tracks.size, "песня", "песни", "песен"),
                color = haze2, fontSize = 12.sp)
        }
    }

}
