package ru.dravitix.app.ui

import android.content.Context
import android.net.Uri

// Выбранное фото обложки, ужатое в JPEG.
internal fun coverJpeg(ctx: Context, uri: Uri): ByteArray? =
    shrinkPhoto(ctx, uri)
