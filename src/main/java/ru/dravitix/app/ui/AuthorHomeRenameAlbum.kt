/*
 * Renames album old to the trimmed n through Author.renameAlbum, then updates albTitle and shows a
 * toast.
 */
package ru.dravitix.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import ru.dravitix.app.net.Author

// авторский кабинет
internal class AuthorHomeRenameAlbum(private val old: String, private val n: String,
    private val ctx: Context, private val albTitle: MutableState<String?>) {
  suspend fun run() {
    runCatching { Author.renameAlbum(old, n.trim()) }
      .onSuccess { albTitle.value = n.trim(); ctx.toast("Альбом переименован") }
      .onFailure { if (it is CancellationException) throw it; ctx.toast(it.message) }
  }
}
