/*
 * Confirm button for a delete dialog: it hides the dialog through the shared deleteVisible flag,
 * then deletes the playlist and navigates back inside the block handed to act.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Playlist

/** Кнопка подтверждения удаления плейлиста. */
@Composable
fun PlaylistDeleteButton(
    scope: CoroutineScope,
    ctx: Context,
    playlist: Playlist,
    onBack: () -> Unit,
    deleteVisible: MutableState<Boolean>,
) {
    TextButton(onClick = {
        deleteVisible.value = false
        act(scope, ctx) {
            Library.deletePlaylist(playlist.id)
            // Reached only after deletePlaylist returns; if that call throws, onBack is skipped.
            onBack()
        }
    }) { Text("Удалить", fontFamily = Scherif) }
}
