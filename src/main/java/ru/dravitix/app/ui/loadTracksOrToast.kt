package ru.dravitix.app.ui

import android.content.Context
import ru.dravitix.app.net.Author

// Перезагружает свои треки; ошибку показывает тостом.
internal suspend fun loadTracksOrToast(ctx: Context) {
    // Success is silent; only failures reach the user.
    runCatching { Author.loadTracks() }.onFailure { toast(ctx, it.message) }
}
