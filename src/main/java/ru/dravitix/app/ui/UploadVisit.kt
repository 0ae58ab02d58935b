/*
 * Uploads a picked video as a multipart form file to the avatar-video endpoint and reports the
 * outcome in a toast.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import okhttp3.MultipartBody
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.UriBody
import ru.dravitix.app.net.displayName

suspend fun uploadVisit(ctx: Context, uri: Uri, rev: MutableState<Int>, busy: MutableState<Boolean>) {
    runCatching {
        // If the resolver gives no type or the display name is blank, the part uses video/mp4 and
        // visit.mp4.
        val mime = ctx.contentResolver.getType(uri) ?: "video/mp4"
        val name = displayName(ctx, uri).ifBlank { "visit.mp4" }
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, UriBody(ctx, uri, mime)).build()
        Api.call("/api/me/avatar-video", "POST", b, multipart = true)
    }.onSuccess { Toast.makeText(ctx, "Видеовизитка сохранена — она уже в чате", Toast.LENGTH_LONG).show(); rev.value = rev.value + 1 }
        .onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
    // Skipped when cancellation propagates.
    busy.value = false
}
