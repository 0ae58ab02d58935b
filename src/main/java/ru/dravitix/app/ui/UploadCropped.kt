package ru.dravitix.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Author

/** Отправить подготовленный (обрезанный) кадр на сервер и закрыть обрезку. */
internal suspend fun uploadCropped(id: Int, jpeg: ByteArray, cropBmp: MutableState<Bitmap?>) {
    // Cleared only after uploadCover returns; if it throws, the crop stays open.
    Author.uploadCover(id, jpeg); cropBmp.value = null
}
