/*
 * Renders one album as a Chip labelled with its name and count; tapping writes that name into the
 * shared selection state.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Author

/** Чип одного альбома отдельным lazy-элементом. */
internal class AlbumChip(
    private val album: Author.Album,
    private val albumDelegate: MutableState<String?>,
) {
    /**
     * Marked chosen when the stored name matches, so albums sharing a name are chosen together.
     */
    @Composable
    fun LazyItemScope.Item() = Chip("${album.name} · ${album.count}",
        albumDelegate.value == album.name) { albumDelegate.value = album.name }
}
