package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

// Голос за трек; ошибку показываем тостом.
suspend fun voteTrack(track: Track, ctx: Context) {
    // Failures never propagate to the caller; they only produce a short toast.
    runCatching { Library.vote(track.id) }
        .onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
}
