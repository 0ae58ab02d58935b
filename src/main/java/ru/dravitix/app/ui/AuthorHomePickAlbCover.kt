/*
 * Shrinks the picked image, uploads the bytes as the album cover for name, then bumps albRev so
 * anything reading it refreshes; each outcome is reported by toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dravitix.app.net.Author

internal suspend fun authorHomePickAlbCover(ctx: Context, name: String, uri: Uri, albRev: MutableState<Int>) {
    toast(ctx, "Загружаем обложку…")
    // Cancellation is rethrown rather than toasted, so the coroutine still stops.
    runCatching {
        // A null result becomes an error whose message is toasted.
        val bytes = AuthorHomeShrinkAlbumCover(ctx, uri).run()
            ?: error("Не удалось открыть картинку")
        Author.albumCover(name, bytes)
    }.onSuccess { albRev.value++; toast(ctx, "Обложка альбома обновлена") }
        .onFailure { if (it is CancellationException) throw it; toast(ctx, it.message) }
}
