/*
 * Sends a content Uri as an OkHttp request body, opening it through the ContentResolver and
 * copying it into the sink in 64 KiB chunks.
 */
package ru.dravitix.app.net

import android.content.Context
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class UriBody(private val ctx: Context, private val uri: Uri, private val type: String) : RequestBody() {
    override fun contentType(): MediaType? = type.toMediaType()
    /**
     * Lengths that can't be read, throw, or are not positive become -1, which OkHttp treats as
     * unknown.
     */
    override fun contentLength(): Long = runCatching { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull().let { if (it != null && it > 0) it else -1L }
    override fun writeTo(sink: BufferedSink) {
        // A null stream from the resolver throws instead of sending an empty body.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                sink.write(buf, 0, n)
            }
        } ?: throw IllegalStateException("Не удалось открыть файл")
    }
}
