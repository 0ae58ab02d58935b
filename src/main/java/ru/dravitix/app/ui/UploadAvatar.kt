/*
 * Shrinks a chosen image on the IO dispatcher, then posts it as a JPEG form part to the avatar
 * endpoint.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dravitix.app.net.Api

suspend fun uploadAvatar(ctx: Context, uri: Uri) {
    // A null result from shrinkPhoto throws before any request is made.
    val jpg = withContext(Dispatchers.IO) { shrinkPhoto(ctx, uri) } ?: error("Не удалось открыть картинку")
    val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", "avatar.jpg", jpg.toRequestBody("image/jpeg".toMediaType())).build()
    Api.call("/api/me/avatar", "POST", b, multipart = true)
}
