/*
 * Decodes the whole cover JPEG array into a Bitmap, or null if undecodable.
 */
package ru.dravitix.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeCoverJpeg(jpeg: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
