/*
 * Wraps Author.loadTracks so failures surface as a toast instead of propagating.
 */
package ru.dravitix.app.ui

import android.content.Context
import kotlinx.coroutines.CancellationException
import ru.dravitix.app.net.Author

// Перезагружает свои треки; ошибку показывает тостом.
internal suspend fun loadTracksOrToast(ctx: Context) {
    // Cancellation is rethrown so the coroutine still stops.
    runCatching { Author.loadTracks() }.onFailure { if (it is CancellationException) throw it; toast(ctx, it.message) }
}
