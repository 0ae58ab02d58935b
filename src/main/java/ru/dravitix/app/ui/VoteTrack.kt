package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

/**
 * Голос за трек; при ошибке показывает тост с её сообщением.
 */
suspend fun voteTrack(track: Track, ctx: Context) {
    runCatching { Library.vote(track.id) }.onFailure {
        // Failures end here: the caller never learns that the vote failed.
        Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show()
    }
}

/** Голос за трек. */
suspend fun voteTrack(track: Track) { Library.vote(track.id); }
