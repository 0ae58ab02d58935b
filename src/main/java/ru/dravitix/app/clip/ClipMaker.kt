package ru.dravitix.app.clip

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import okhttp3.Request
import ru.dravitix.app.R
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.BASE

/**
 * Видеоклип 9:16 из трека: Canvas (аппаратный) рисует кадры с кольцом спектра,
 * обложкой и караоке, а в фоне играет кусок оригинального аудио с фэйдами.
 * Кодирование — MediaCodec + MediaMuxer прямиком в mp4, дальше сохранение в галерею.
 */
class ClipMaker(private val ctx: Context) {

    /**
     * Spectrum data laid out as n rows of `bands` unsigned bytes, read at index row*bands+band.
     * Row r covers track time r/fps seconds, and each byte maps to 0..1 in Scene.draw.
     */
    class Spec(val bands: Int, val fps: Double, val n: Int, val data: ByteArray)

    /**
     * startS and lenS are seconds in the source track. times, when present, holds per-line start
     * times in track seconds, matched to lines by index. cover and audio are resolved by
     * download().
     */
    data class Input(
        val id: Int,
        val title: String,
        val author: String,
        val cover: String?,
        val audio: String,
        val startS: Double,
        val lenS: Double,
        val lines: List<String>,
        val times: List<Double>?,
        val spec: Spec?,
    )

    /**
     * AAC access units copied out of the codec with their own BufferInfo, so they can be written
     * in one batch once the muxer can start.
     */
    private class Audio(val format: MediaFormat, val samples: List<Pair<ByteBuffer, MediaCodec.BufferInfo>>)

    /**
     * Runs the whole pipeline on the calling thread and blocks on network, file and codec work. It
     * fetches the audio and the optional cover, encodes the audio clip to AAC in memory, then
     * renders every frame onto the encoder's input surface. Encoded frames are muxed together with
     * the audio into a cache mp4, which is then copied to the gallery. progress receives fractions
     * from 0 to 1, and 1f is sent only after muxing succeeds.
     */
    fun make(inp: Input, progress: (Float) -> Unit): Uri {
        val tmp = File(ctx.cacheDir, "clip").apply { mkdirs() }
        val audioFile = File(tmp, "a_${inp.id}")
        /**
         * Cached audio is reused per id unless it is missing or under 1000 bytes. download()
         * renames a .part file into place, so an interrupted transfer never passes this check as a
         * finished file.
         */
        if (!audioFile.exists() || audioFile.length() < 1000) download(inp.audio, audioFile)
        /**
         * Any failure to fetch or decode the cover yields null, and Scene then draws a plain disk
         * instead of the image.
         */
        val cover = runCatching {
            inp.cover?.let {
                val f = File(tmp, "c_${inp.id}"); download(it, f); BitmapFactory.decodeFile(f.path)
            }
        }.getOrNull()
        /**
         * Any earlier clip for this id is deleted so the muxer writes a fresh file.
         */
        val out = File(tmp, "clip_${inp.id}.mp4").also { it.delete() }

        /**
         * Audio is fully encoded before video starts, because startMuxing needs audio.format and
         * writes all audio samples at once.
         */
        val audio = encodeAudio(audioFile, inp.startS, inp.lenS)
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val vFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BIT_RATE, 8_000_000)
            setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
            // Interval is in seconds, so with FPS 30 every 30th frame is a key frame.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            // без B-кадров
            if (Build.VERSION.SDK_INT >= 29) setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        codec.configure(vFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val surface = codec.createInputSurface()
        codec.start()

        /**
         * Both stay -1 until known. MediaMuxer requires every track to be added before start(), so
         * muxing waits for the video format.
         */
        var videoTrack = -1
        var audioTrackIdx = -1
        var muxing = false
        /**
         * Holds encoded video that arrives before the muxer has started. Each entry is an owned
         * copy, because codec buffers are reused after release.
         */
        val pendingVideo = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()

        /**
         * Safe to call repeatedly, since it returns early if muxing has already started or the
         * video track is unknown. Audio is written before the queued video; both are already
         * copied and stamped.
         */
        fun startMuxing() {
            if (muxing || videoTrack < 0) return
            audioTrackIdx = muxer.addTrack(audio.format)
            muxer.start(); muxing = true
            for ((b, i) in audio.samples) muxer.writeSampleData(audioTrackIdx, b, i)
            for ((b, i) in pendingVideo) muxer.writeSampleData(videoTrack, b, i)
            pendingVideo.clear()
        }

        val info = MediaCodec.BufferInfo()
        var frameIndex = 0L
        /**
         * Without end of stream, it waits up to timeoutUs once and returns on the first "try
         * again". At end of stream it keeps polling in 10 ms steps until the EOS flag arrives.
         */
        fun drain(endOfStream: Boolean, timeoutUs: Long = 0) {
            while (true) {
                val idx = codec.dequeueOutputBuffer(info, if (endOfStream) 10_000 else timeoutUs)
                if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) break else continue
                }
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format carries the codec config, so config buffers can be dropped
                    // below.
                    videoTrack = muxer.addTrack(codec.outputFormat)
                    startMuxing()
                    continue
                }
                // Other negative codes, such as output buffers changed, are skipped.
                if (idx < 0) continue
                val buf = codec.getOutputBuffer(idx)!!
                // Zeroing the size drops codec-config buffers, because their data already reached
                // the muxer through the track format.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                if (info.size > 0) {
                    // Timestamps are rebuilt from the output count rather than taken from the
                    // encoder. Output k gets k*1,000,000/30 µs, so frame 45 is stamped 1,500,000.
                    // This relies on output order matching input order, which the disabled
                    // B-frames support on API 29+.
                    info.presentationTimeUs = frameIndex * 1_000_000 / FPS
                    frameIndex++
                    val copy = ByteBuffer.allocate(info.size)
                    buf.position(info.offset); buf.limit(info.offset + info.size)
                    copy.put(buf); copy.flip()
                    val ci = MediaCodec.BufferInfo()
                    ci.set(0, info.size, info.presentationTimeUs, info.flags)
                    if (muxing) muxer.writeSampleData(videoTrack, copy, ci)
                    else pendingVideo.add(copy to ci)
                }
                codec.releaseOutputBuffer(idx, false)
                // The EOS flag is checked after release, so the final buffer is also returned to
                // the codec.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }

        try {
            val scene = Scene(inp, cover)
            // Truncated, so lenS 15.5 gives 465 frames.
            val totalFrames = (inp.lenS * FPS).toInt()
            repeat(totalFrames) { n ->
                val canvas = surface.lockHardwareCanvas()
                try {
                    scene.draw(canvas, n / FPS.toDouble())
                } finally {
                    surface.unlockCanvasAndPost(canvas)
                }
                // Throttles rendering. After posting frame n, it drains in 5 ms waits, up to 401
                // times, until at least n-1 frames have come out, which leaves at most two frames
                // in flight. For n = 0 the target is -1, so it breaks after one drain.
                var guard = 0
                do {
                    drain(false, 5_000)
                    // ждём, пока кодировщик отдаст предыдущий кадр, затем рисуем следующий
                    if (frameIndex >= n - 1) break
                } while (guard++ < 400)
                // Reports every 15 frames, which is every half second of video.
                if (n % 15 == 0) progress(n / totalFrames.toFloat())
            }
            // Ends surface input; drain(true) then collects everything up to the encoder's EOS
            // buffer.
            codec.signalEndOfInputStream()
            drain(true)
            codec.stop()
            // A format change always starts muxing, so muxing is false here only if no output
            // format ever arrived. In that case check() throws IllegalStateException with the
            // message.
            if (!muxing) {
                check(videoTrack >= 0) { "кодировщик не выдал видео" }
                startMuxing()
            }
            muxer.stop()
        } finally {
            // Runs on success and on failure, so the codec, surface and muxer are always released.
            // The cache mp4 is left in place.
            codec.release(); surface.release(); muxer.release()
        }

        progress(1f)
        return saveToGallery(out, inp.title)
    }

    /**
     * Inputs starting with "http" or "file:" are used as given; anything else is appended to BASE.
     * file: URIs are copied locally. Otherwise a synchronous request goes through Api.http, a
     * non-success HTTP code throws, and the body is streamed to "<name>.part" and renamed onto f.
     */
    private fun download(url0: String, f: File) {
        // Anything not starting with "http" or "file:" is treated as a path on the site host.
        val url = if (url0.startsWith("http") || url0.startsWith("file:")) url0 else BASE + url0
        if (url.startsWith("file:")) {
            // локальный файл: копируем как есть
            File(Uri.parse(url).path!!).copyTo(f, overwrite = true)
            return
        }
        Api.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            check(r.isSuccessful) { "файл не скачался (${r.code})" }
            val part = File(f.path + ".part")
            FileOutputStream(part).use { r.body!!.byteStream().copyTo(it) }
            // A failed rename throws, so f only ever appears as a complete file.
            check(part.renameTo(f)) { "файл не скачался" }
        }
    }

    /** Декод нужного куска, фэйды его краёв и перекодирование в AAC. */
    private fun encodeAudio(file: File, startS: Double, lenS: Double): Audio {
        val ex = MediaExtractor()
        var rate = 0
        var chans = 0
        val pcmOut = ByteArrayOutputStream()
        try {
            ex.setDataSource(file.path)
            // Picks the first track whose MIME type starts with "audio/". first() throws
            // NoSuchElementException if there is none.
            val ti = (0 until ex.trackCount).first { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            ex.selectTrack(ti)
            val inFormat = ex.getTrackFormat(ti)
            val dec = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME)!!)
            try {
                dec.configure(inFormat, null, null, 0)
                dec.start()
                // Window bounds in microseconds. startS 30.0 and lenS 15.0 give a0 = 30,000,000
                // and a1 = 45,000,000.
                val a0 = (startS * 1_000_000).toLong()
                val a1 = a0 + (lenS * 1_000_000).toLong()
                // Seeking to the previous sync sample makes decoding start at or before a0. The
                // earlier audio is cut away below.
                ex.seekTo(a0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

                // Container values are provisional and are replaced if the decoder reports its own
                // output format.
                rate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                chans = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val info = MediaCodec.BufferInfo()
                var inDone = false; var outDone = false
                while (!outDone) {
                    if (!inDone) {
                        val i = dec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val ib = dec.getInputBuffer(i)!!
                            val n = ex.readSampleData(ib, 0)
                            // Input stops at end of file or once samples are more than 200 ms past
                            // a1. The margin lets the decoder produce output that reaches a1.
                            if (n < 0 || ex.sampleTime > a1 + 200_000) {
                                dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inDone = true
                            } else {
                                dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    val o = dec.dequeueOutputBuffer(info, 10_000)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = dec.outputFormat
                        rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        chans = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (o >= 0) {
                        // Keeps only buffers that start before a1 and no more than 50 ms before
                        // a0.
                        if (info.size > 0 && info.presentationTimeUs + 50_000 >= a0 &&
                            info.presentationTimeUs < a1
                        ) {
                            val b = dec.getOutputBuffer(o)!!
                            b.position(info.offset); b.limit(info.offset + info.size)
                            val tmp = ByteArray(info.size); b.get(tmp)
                            // отрезаем начало до a0
                            var start = 0
                            if (info.presentationTimeUs < a0) {
                                // Converts the time before a0 into bytes, assuming 16-bit
                                // interleaved PCM. A buffer at 29,990,000 µs with a0 = 30,000,000,
                                // 44,100 Hz stereo gives 10,000*44100/1e6 = 441 frames, so 441*2*2
                                // = 1764 bytes are skipped.
                                start = (((a0 - info.presentationTimeUs) * rate / 1_000_000) * 2 * chans).toInt()
                                    .coerceIn(0, tmp.size)
                            }
                            pcmOut.write(tmp, start, tmp.size - start)
                        }
                        dec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outDone = true
                    }
                }
                dec.stop()
            } finally {
                dec.release()
            }
        } finally {
            ex.release()
        }

        // фэйд-ин 0.4 с и фэйд-аут 1.2 с перед финальной карточкой
        val bytes = pcmOut.toByteArray()
        // Reads the PCM as little-endian 16-bit samples, matching the byte math above.
        val samps = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The output length is exact: decoded audio beyond it is dropped, and shortfall is padded
        // with zeros below. For 15 s at 44,100 Hz that is 661,500 frames.
        val frames = (lenS * rate).toInt()
        val out = ShortArray(frames * chans)
        val fadeIn = (0.4 * rate).toInt()
        // fo0 is the frame where the fade-out reaches silence. It is set at lenS - 2.5 s, but
        // never earlier than 60% of lenS. For lenS 15 it falls at 12.5 s, which is frame 551,250
        // at 44.1 kHz. Gain ramps down over the 1.2 s before it and stays 0 after.
        val fo0 = ((lenS - END_S + 1.0).coerceAtLeast(0.6 * lenS) * rate).toInt()
        val tail = (1.2 * rate).toInt()
        for (f in 0 until frames) {
            // Branches are checked in order, so fade-in wins wherever it overlaps the fade-out.
            val gain = when {
                f < fadeIn -> f / fadeIn.toFloat()
                f > fo0 -> 0f
                f > fo0 - tail -> (fo0 - f) / tail.toFloat()
                else -> 1f
            }
            for (c in 0 until chans) {
                val idx = f * chans + c
                out[idx] = (if (idx < samps.limit()) (samps.get(idx) * gain) else 0f).toInt().toShort()
            }
        }

        // кодируем в AAC
        val aacFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, chans).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        enc.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        enc.start()
        val samples = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
        val einfo = MediaCodec.BufferInfo()
        val pcm = ByteBuffer.allocate(out.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.asShortBuffer().put(out)
        val pcmArr = pcm.array()
        var pos = 0
        var eDone = false; var eIn = false
        var outFormat: MediaFormat? = null
        while (!eDone) {
            if (!eIn) {
                val i = enc.dequeueInputBuffer(10_000)
                if (i >= 0) {
                    val ib = enc.getInputBuffer(i)!!
                    ib.clear()
                    // Each chunk is trimmed to whole frames. Its timestamp comes from the byte
                    // offset: pos 16384 in stereo is 4096 frames, which gives 92,879 µs at 44,100
                    // Hz. Once nothing is left, an empty EOS buffer is queued.
                    val n = minOf(ib.remaining(), pcmArr.size - pos)
                    val aligned = n - n % (chans * 2)
                    val tUs = (pos / (chans * 2L)) * 1_000_000 / rate
                    if (aligned <= 0) {
                        enc.queueInputBuffer(i, 0, 0, tUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        eIn = true
                    } else {
                        ib.put(pcmArr, pos, aligned); pos += aligned
                        enc.queueInputBuffer(i, 0, aligned, tUs, 0)
                    }
                }
            }
            val o = enc.dequeueOutputBuffer(einfo, 10_000)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outFormat = enc.outputFormat
            } else if (o >= 0) {
                // Codec-config buffers are skipped because the muxer gets that data from outFormat
                // via addTrack.
                if (einfo.size > 0 && einfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val b = enc.getOutputBuffer(o)!!
                    b.position(einfo.offset); b.limit(einfo.offset + einfo.size)
                    val copy = ByteBuffer.allocate(einfo.size); copy.put(b); copy.flip()
                    val ci = MediaCodec.BufferInfo(); ci.set(0, einfo.size, einfo.presentationTimeUs, einfo.flags)
                    samples.add(copy to ci)
                }
                enc.releaseOutputBuffer(o, false)
                if (einfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eDone = true
            }
        }
        enc.stop(); enc.release()
        return Audio(outFormat ?: enc.outputFormat, samples)
    }

    private fun saveToGallery(f: File, title: String): Uri {
        // Keeps letters, digits, spaces, '_' and '-', trims, cuts to 40 chars and turns spaces
        // into '_'. "Hello, World!" becomes "Hello_World". The name gets Unix seconds appended.
        val safe = title.replace(Regex("""[^\p{L}\p{N} _-]"""), "").trim().take(40).replace(' ', '_')
        val name = "TRACKCLIP_${safe}_${System.currentTimeMillis() / 1000}.mp4"
        // On API 29+ the file is inserted through MediaStore under Movies/TRACKCLIP. Older
        // versions copy into the app's external Movies dir and return a FileProvider URI, which
        // needs a provider declared with the "<package>.files" authority.
        return if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/TRACKCLIP")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)!!
            ctx.contentResolver.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
            uri
        } else {
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            val dst = File(dir, name); f.copyTo(dst, overwrite = true)
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", dst)
        }
    }

    /**
     * Renders one frame per draw() call. smooth, punch and lastBass carry over between calls, so
     * frames must be drawn in time order with one Scene per clip.
     */
    private inner class Scene(private val inp: Input, cover: Bitmap?) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Falls back to the default bold face if the bundled font can't be loaded.
         */
        private val titleFont = ResourcesCompat.getFont(ctx, R.font.unbounded) ?: Typeface.DEFAULT_BOLD
        private val bg: Bitmap
        private val coverShader: BitmapShader?
        private val coverSize: Float
        private val coverW: Int
        private val coverH: Int

        /**
         * The background is built once. The cover is shrunk to 24×24 and stretched to H×H, which
         * blurs it. It is centred horizontally at x = (1080-1920)/2 = -420, drawn at alpha 110,
         * and darkened with a vertical gradient.
         */
        init {
            val b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            c.drawColor(0xFF0A0713.toInt())
            if (cover != null) {
                // размытый фон из обложки: уменьшить→растянуть, полупрозрачно
                val small = Bitmap.createScaledBitmap(cover, 24, 24, true)
                val big = Bitmap.createScaledBitmap(small, H, H, true)
                val bp = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 110 }
                c.drawBitmap(big, (W - H) / 2f, 0f, bp)
            }
            // затемнение градиентом сверху вниз
            val g = Paint().apply {
                shader = LinearGradient(
                    0f, 0f, 0f, H.toFloat(),
                    intArrayOf(0x8C0A0713.toInt(), 0xC70A0713.toInt(), 0xEB0A0713.toInt()),
                    null, Shader.TileMode.CLAMP
                )
            }
            c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), g)
            bg = b
            coverShader = cover?.let { BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
            // Scaling by the shorter side makes the image cover the whole circle, cropping the
            // longer side.
            coverSize = cover?.let { minOf(it.width, it.height).toFloat() } ?: 1f
            coverW = cover?.width ?: 1; coverH = cover?.height ?: 1
        }

        /**
         * Per-band levels in 0..1, smoothed across frames.
         */
        private val smooth = FloatArray(16)
        /**
         * Kick envelope: raised on sudden bass jumps and decayed 10% per frame.
         */
        private var punch = 0f
        private var lastBass = 0f

        fun draw(c: Canvas, t: Double) {
            c.drawBitmap(bg, 0f, 0f, null)
            val cx = W / 2f
            // d is the time in the source track, which is the time used to index spectrum and
            // lyric times.
            val d = inp.startS + t
            val progress = (t / inp.lenS).toFloat()
            val outro = t > inp.lenS - END_S

            // 16 полос спектра, сглаживание атака/спад
            for (i in 0 until 16) {
                var target = if (inp.spec != null && inp.spec.n > 0) {
                    // The spectrum row is clamped into range. Bands past the spectrum's last band
                    // reuse that last band, and out-of-range bytes read as 0.
                    val fi = ((d * inp.spec.fps).toInt()).coerceIn(0, inp.spec.n - 1)
                    val bi = minOf(i, inp.spec.bands - 1)
                    (inp.spec.data.getOrElse(fi * inp.spec.bands + bi) { 0 }.toInt() and 0xff) / 255f
                } else (0.2f + 0.1f * sin(t * 3 + i).toFloat())
                if (outro) target = 0f
                // Fast attack, slow release: from 0.2, target 1 gives 0.64, while target 0 gives
                // 0.176.
                smooth[i] += (target - smooth[i]) * if (target > smooth[i]) 0.55f else 0.12f
            }
            val bass = (smooth[0] + smooth[1] + smooth[2]) / 3f
            // A rise of over 0.12 adds 0.5 to punch, capped at 1.4. At 0.9 per frame, 1.4 falls to
            // about 0.06 after 30 frames, i.e. one second.
            if (bass - lastBass > 0.12f) punch = (punch + 0.5f).coerceAtMost(1.4f)
            lastBass = bass
            punch *= 0.9f

            // Without lyrics, the cover sits lower and larger.
            val coverY = if (inp.lines.isEmpty()) H * 0.46f else H * 0.4f
            val coverR = W * (if (inp.lines.isEmpty()) 0.32f else 0.27f)

            // заголовок
            val contentW = W * 0.82f
            val titleTop = if (inp.lines.isEmpty()) H * 0.11f else H * 0.07f
            val titleH =
                drawCentered(c, inp.title, titleFont, 64f, Color.WHITE, titleTop, contentW, 2)
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.textSize = 36f
            textPaint.color = 0x99F4F0FF.toInt()
            textPaint.textAlign = Paint.Align.CENTER
            c.drawText(inp.author, cx, titleTop + titleH + 46f, textPaint)

            // пульсирующее свечение под обложкой
            val aura = coverR * (1.5f + bass * 0.5f + punch * 0.4f)
            paint.shader = RadialGradient(
                cx, coverY, aura,
                intArrayOf(
                    Color.argb(((0.14f + bass * 0.28f + punch * 0.18f).coerceIn(0f, 1f) * 255).toInt(), 236, 72, 153),
                    Color.TRANSPARENT), null, Shader.TileMode.CLAMP
            )
            c.drawCircle(cx, coverY, aura, paint)
            paint.shader = null

            // кольцо спектра
            val nb = 96
            val ringR = coverR * 1.06f
            val spin = (t / 12.0).toFloat()
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            // Stroke is half the spacing between bars, but at least 4 px.
            paint.strokeWidth = max(4f, ringR * 2 * PI.toFloat() / nb * 0.5f)
            for (j in 0 until nb) {
                val mirror = if (j < nb / 2) j else nb - 1 - j
                val v = smooth[(mirror / (nb / 2f) * 15).toInt()]
                val h = 0.46f * coverR * v.toDouble().pow(0.9).toFloat() + 2f
                paint.color = colormap(v)
                // Bar 0 starts at the top (-π/2) and the ring rotates one radian every 12 s.
                val ang = j / nb.toFloat() * 2 * PI.toFloat() - PI.toFloat() / 2 + spin
                c.drawLine(
                    cx + cos(ang) * ringR, coverY + sin(ang) * ringR,
                    cx + cos(ang) * (ringR + h), coverY + sin(ang) * (ringR + h), paint
                )
            }

            // обложка с дыханием
            val scale = 1f + bass * 0.05f + punch * 0.05f
            paint.style = Paint.Style.FILL
            if (coverShader != null) {
                val m = Matrix()
                // Scales the shorter cover side to the circle's diameter, then centres the image
                // on the circle.
                val s = coverR * 2 * scale / coverSize
                m.setScale(s, s)
                m.postTranslate(cx - coverW * s / 2, coverY - coverH * s / 2)
                coverShader.setLocalMatrix(m)
                paint.shader = coverShader
            } else paint.color = 0xFF1A1030.toInt()
            c.drawCircle(cx, coverY, coverR * scale, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = max(2f, coverR * 0.02f)
            paint.color = 0x38F4F0FF
            c.drawCircle(cx, coverY, coverR * scale, paint)

            // прогресс-кольцо
            val pr = coverR * 1.16f
            paint.strokeWidth = max(3f, coverR * 0.03f)
            paint.color = 0x24F4F0FF
            c.drawCircle(cx, coverY, pr, paint)
            paint.color = colormap(0.5f + bass * 0.4f)
            // The arc starts at the top and sweeps clockwise in proportion to clip progress.
            c.drawArc(
                RectF(cx - pr, coverY - pr, cx + pr, coverY + pr),
                -90f, progress.coerceIn(0f, 1f) * 360f, false, paint
            )
            paint.style = Paint.Style.FILL

            // караоке: активная строка крупнее и ярче
            val textTop = H * 0.66f
            if (inp.lines.isNotEmpty() && !outro) {
                // With times, the active line is the last one starting by d+0.15 s (150 ms early),
                // or 0 before the first time. Without times, lines are spaced evenly across the
                // clip.
                val idx = if (inp.times != null) {
                    inp.times.indexOfLast { it <= d + 0.15 }.coerceAtLeast(0)
                } else (progress * inp.lines.size).toInt().coerceIn(0, inp.lines.lastIndex)
                var ty = textTop
                // Draws the previous line, the active one and the next two, each dimmed by its
                // offset. Indices outside lines are skipped, which also covers times longer than
                // lines.
                for (k in (idx - 1)..(idx + 2)) {
                    if (k !in inp.lines.indices) continue
                    val active = k == idx
                    val alpha = when (k - idx) { -1 -> 90; 0 -> 255; 1 -> 130; else -> 70 }
                    val col = Color.argb(alpha, 244, 240, 255)
                    val h = drawCentered(
                        c, inp.lines[k],
                        if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT,
                        if (active) 52f else 44f, col, ty, W * 0.84f, 2
                    )
                    ty += h + 26f
                }
            }

            // финальная карточка
            if (outro) {
                // The end card fades in over 0.6 s: with lenS 15 the outro begins at 11.5 s, so t
                // = 11.8 gives k = 0.5.
                val k = ((t - (inp.lenS - END_S)) / 0.6).coerceIn(0.0, 1.0).toFloat()
                paint.color = Color.argb((170 * k).toInt(), 10, 7, 19)
                c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), paint)
                val a = (255 * k).toInt()
                drawCentered(
                    c, "Понравилось?", titleFont, 64f, Color.argb(a, 244, 240, 255),
                    H * 0.64f, W * 0.86f, 1
                )
                drawCentered(
                    c, "Полная версия на TRACKCLIP.EXAMPLE 🎵", Typeface.DEFAULT_BOLD, 46f,
                    Color.argb(a, 255, 45, 120), H * 0.64f + 110f, W * 0.9f, 2
                )
            }

            // водяной знак внизу кадра
            textPaint.typeface = titleFont
            textPaint.textSize = 40f
            textPaint.color = 0x73F4F0FF
            textPaint.textAlign = Paint.Align.CENTER
            c.drawText("trackclip.example", W / 2f, H * 0.95f, textPaint)
        }

        /** Многострочный центрированный текст; возвращает высоту блока. */
        fun drawCentered(
            c: Canvas, text: String, tf: Typeface, size: Float, color: Int,
            top: Float, width: Float, maxLines: Int
        ): Float {
            // Align is reset to LEFT because draw() leaves it CENTER for drawText, while
            // StaticLayout centres text within width by itself.
            textPaint.typeface = tf; textPaint.textSize = size; textPaint.color = color
            textPaint.textAlign = Paint.Align.LEFT
            val layout = StaticLayout.Builder
                .obtain(text, 0, text.length, textPaint, width.toInt())
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(0f, 1.05f)
                .build()
            c.save()
            // Offsets the layout so its width is centred in the frame.
            c.translate((W - width) / 2f, top)
            layout.draw(c)
            c.restore()
            return layout.height.toFloat()
        }
    }

    companion object {
        /**
         * 1080×1920 is the 9:16 frame; END_S is the outro length in seconds, shared by the audio
         * fade and the end card.
         */
        const val W = 1080
        const val H = 1920
        const val FPS = 30
        const val END_S = 3.5

        private val MAP = intArrayOf(
            0xFF7C3AED.toInt(), 0xFFEC4899.toInt(), 0xFFFB923C.toInt(), 0xFFFDE047.toInt()
        )

        /**
         * Blends linearly between adjacent MAP colours. t is clamped and scaled to 0..3, and i is
         * capped at 2, so t = 1 lands on MAP[3] with f = 1. t = 0.5 gives x = 1.5, i.e. halfway
         * between MAP[1] and MAP[2]. The result is always fully opaque.
         */
        fun colormap(t: Float): Int {
            val x = t.coerceIn(0f, 1f) * (MAP.size - 1)
            val i = x.toInt().coerceAtMost(MAP.size - 2)
            val f = x - i
            fun ch(shift: Int): Int {
                val a = (MAP[i] shr shift) and 0xff; val b = (MAP[i + 1] shr shift) and 0xff
                return (a + (b - a) * f).toInt()
            }
            return Color.argb(255, ch(16), ch(8), ch(0))
        }
    }
}
