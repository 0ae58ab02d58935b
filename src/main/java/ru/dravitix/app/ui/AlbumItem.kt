/*
 * Shows the track's album as a settings row; a tap only sets dialog to "album", so the dialog
 * itself depends on whoever observes that state.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.dravitix.app.net.MyTrack

@Composable
internal fun LazyItemScope.AlbumItem(m: MyTrack, dialog: MutableState<String?>) {
    // Blank or whitespace-only album names show a placeholder subtitle instead.
    val sub = m.t.album.ifBlank { "без альбома" }
    val onClick = remember { { dialog.value = "album"; Unit } }
    Setting(Icons.Filled.Album, "Альбом", sub, onClick = onClick)
}
