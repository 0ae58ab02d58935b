/*
 * Suspend action that resets one album's cover by name: success bumps the shared revision counter,
 * and failure shows the exception message as a toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import ru.dravitix.app.net.Author

internal class AlbumCoverReset(
  private val album: Author.Album,
  private val albRev: MutableState<Int>,
  private val ctx: Context,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val r = runCatching { Author.albumCoverReset(album.name) }
    if (r.isSuccess) {
      // Changing this state value makes composables that read albRev recompose.
      albRev.value++
    }
    r.exceptionOrNull()?.let { ctx.toast(it.message) }
  }
}
