/*
 * Uploads a picked audio file for a track, then reacts to the server's reply.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Author
import ru.dravitix.app.net.str

internal suspend fun pickAudioUpload(
    ctx: Context, id: Int, uri: Uri, first: Boolean,
    warn: MutableState<String?>, releaseAfter: MutableState<Boolean>,
    dialog: MutableState<String?>,
) {
    val resp = Author.uploadFile(ctx, id, uri, first)
    // Only a non-blank "warn" is published; otherwise the earlier warning stays.
    resp.str("warn").ifBlank { null }?.let { warn.value = it }
    // A held upload skips the toast and opens the release dialog instead.
    if (resp.optBoolean("held")) {
        releaseAfter.value = true
        dialog.value = "release"
    } else toast(ctx, "Файл загружен" + if (resp.optBoolean("converted")) " (WAV/FLAC переведён в MP3 320)" else "")
}
