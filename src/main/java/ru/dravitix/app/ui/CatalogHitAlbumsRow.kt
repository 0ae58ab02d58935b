/*
 * Wraps a list of track/count pairs in a HitRow titled with a fixed heading. It adds each pair to
 * the lazy row as a CatalogHitAlbumItem.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.dravitix.app.net.Track

internal class CatalogHitAlbumsRow(
    private val hitAlbums: List<Pair<Track, Int>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The builder lambda is remembered with hitAlbums as its key. HitRow therefore gets the
        // same lambda across recompositions until a different list is passed, and an empty list
        // gives a row with no items.
        val albumItems = remember<LazyListScope.() -> Unit>(hitAlbums) {
            {
                for ((t, n) in hitAlbums) {
                    item { with(CatalogHitAlbumItem(t, n)) { invoke() } }
                }
            }
        }
        HitRow(
            title = "АЛЬБОМЫ",
            content = albumItems,
        )
    }
}
