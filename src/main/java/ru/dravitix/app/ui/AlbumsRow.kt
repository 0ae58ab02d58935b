/*
 * Composable horizontal row of filter chips, each writing its album key into the shared alb state.
 * The row holds an all-albums chip, an ordering toggle, one chip per album, and a chip for tracks
 * outside any album.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dravitix.app.net.Author
import ru.dravitix.app.net.MyTrack

internal class AlbumsRow(
  private val noAlb: List<MyTrack>,
  private val alb: MutableState<String?>,
  private val albums: MutableState<List<Author.Album>>,
  private val orderAlbums: MutableState<Boolean>,
) {
  @Composable
  fun LazyItemScope.invoke() {
    LazyRow(
      Modifier.padding(bottom = 8.dp),
      contentPadding = PaddingValues(horizontal = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      item { with(AllAlbumsChip(alb)) { Item() } }
      // The ordering toggle appears only when there are two or more albums, so an empty or
      // single-album list hides it.
      if (albums.value.size >= 2) {
        item { with(OrderAlbumsChip(orderAlbums)) { Item() } }
      }
      for (a in albums.value) {
        item { with(AlbumChip(a, alb)) { Item() } }
      }
      if (noAlb.isNotEmpty()) {
        // "\u0000none" selects the tracks that belong to no album
        item { Chip("Без альбома · ${noAlb.size}", alb.value == "\u0000none", { alb.value = "\u0000none" }) }
      }
    }
  }
}
