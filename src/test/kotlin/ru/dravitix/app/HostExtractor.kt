package ru.dravitix.app

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The host's demuxer for the site's WAV files: Robolectric's MediaExtractor serves only tracks
 * registered for a source, so opening a file registers its PCM as one audio/raw track. The host's
 * part for the clip maker (ClipMaker): a test or the start launcher names this shadow in its
 * @Config and calls [codecs].
 */
@Implements(MediaExtractor::class)
class HostExtractor : ShadowMediaExtractor() {
    @Implementation override fun setDataSource(path: String) {
        val b = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12; var rate = 0; var chans = 0
        while (pos + 8 <= b.limit()) {
            val id = String(ByteArray(4) { b.get(pos + it) }); val len = b.getInt(pos + 4)
            if (id == "fmt ") { chans = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12) }
            if (id == "data") {
                val pcm = ByteArray(minOf(len, b.limit() - pos - 8)).also { b.position(pos + 8); b.get(it) }
                addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, chans), pcm)
                break
            }
            pos += 8 + len
        }
        super.setDataSource(path)
    }

    companion object {
        /** The host's PCM decoder and its audio encoder: plain codecs that pass their input on. */
        fun codecs() {
            val plain = ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { i, o -> o.put(i) }
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, plain)
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, plain)
        }
    }
}
