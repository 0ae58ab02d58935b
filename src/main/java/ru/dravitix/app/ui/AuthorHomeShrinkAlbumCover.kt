/*
 * Shrinks the cover image at uri with shrinkPhoto on Dispatchers.IO, so the file work stays off
 * the caller's thread.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// авторский кабинет
internal class AuthorHomeShrinkAlbumCover(private val ctx: Context, private val uri: Uri) {
  suspend fun run() = withContext(Dispatchers.IO) { shrinkPhoto(ctx, uri) }
}
