/*
 * Binds a header composable to a track list so a lazy list item can draw it; the item scope is
 * ignored.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.dravitix.app.net.Track

internal class CatalogHeaderItem(
    private val header: @Composable (List<Track>) -> Unit,
    private val tracks: List<Track>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = header(tracks)
}
