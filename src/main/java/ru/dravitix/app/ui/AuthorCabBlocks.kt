/*
 * Reads the picked image as cover JPEG bytes, decodes them off the main thread and puts the result
 * into the caller's crop state; vocals go straight to Author.uploadVocals.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.dravitix.app.net.Author

internal suspend fun pickCover(ctx: Context, uri: Uri, cropBmp: MutableState<Bitmap?>) {
    // Either IO step returning null throws with the same message, so cropBmp is set only after
    // both succeed.
    val bytes = withContext(Dispatchers.IO) { coverJpeg(ctx, uri) }
        ?: error("Не удалось открыть картинку")
    val cropped = withContext(Dispatchers.IO) { decodeCoverJpeg(bytes) }
        ?: error("Не удалось открыть картинку")
    cropBmp.value = cropped
}

internal suspend fun pickVocals(ctx: Context, id: Int, uri: Uri) {
    Author.uploadVocals(ctx, id, uri)
}
