package ru.dravitix.app.chat

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

/**
 * Selectable notification sounds for the chat. Three independent
 * events — a listener joins, a new message, a mention of you — each with
 * its own preset. Picks are kept locally and, when logged in, in the
 * account prefs.
 */
object ChatSounds {
    private const val SR = 44100

    val KINDS = listOf(
        "off" to "Без звука",
        "bulk" to "Бульк",
        "dzin" to "Дзиньк",
        "icq" to "Как в аське",
        "knock" to "Тук-тук",
    )

    val cfg = MutableStateFlow(Cfg())
    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    data class Cfg(
        val join: String = "off",
        val any: String = "off",
        val me: String = "icq",
    ) {
        val on get() = join != "off" || any != "off" || me != "off"
        fun enc() = "$join,$any,$me"
    }

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("chat", Context.MODE_PRIVATE)
        cfg.value = parse(prefs.getString("rc_snd", null)) ?: Cfg()
    }

    private fun parse(s: String?): Cfg? {
        if (s == null) return null
        val p = s.split(',')
        val valid = KINDS.map { it.first }.toSet()
        // Each slot falls back to its own default independently.
        fun pick(i: Int, d: String) = p.getOrNull(i)?.takeIf { it in valid } ?: d
        return Cfg(pick(0, "off"), pick(1, "off"), pick(2, "icq"))
    }

    var sndId = 0
    private var vPrev: Int? = null
    private var lastJoin = 0L

    /** Applies account prefs from the server and caches them locally. */
    fun fromServer(s: String?) {
        val c = parse(s) ?: return
        // An unchanged config skips rewriting prefs.
        if (c == cfg.value) return
        cfg.value = c
        prefs.edit().putString("rc_snd", c.enc()).apply()
    }

    /** Picker: save locally and, when logged in, to account prefs. */
    fun set(c: Cfg, authed: Boolean) {
        cfg.value = c
        prefs.edit().putString("rc_snd", c.enc()).apply()
        if (authed) scope.launch {
            // A failed PUT is ignored, and the local pick stays saved.
            runCatching { Api.call("/api/me/prefs", "PUT", Api.json(JSONObject().put("prefs", JSONObject().put("rc_snd", c.enc())))) }
        }
    }

    /** Feed state polls: arrivals and joins. chatOpenedByMe suppresses the
     *  join sound while you're the one opening the chat. */
    fun onState(o: JSONObject, chatOpenedByMe: Boolean) {
        val c = cfg.value
        val last = o.optInt("last_id")
        val ping = o.optJSONObject("ping")
        // Each event is its own choice; a message reads as "mine" first,
        // then as "any".
        var kind = if (ping != null && sndId in 1..<last)
            when {
                ping.optInt("me") > 0 && c.me != "off" -> c.me
                ping.optInt("new") > 0 && c.any != "off" -> c.any
                else -> null
            }
        else null
        // A missing or zero last_id keeps the previous sndId rather than resetting it to 0.
        if (last > 0) sndId = last
        // A rise in viewers while the chat isn't opened by you = someone
        // walked in; at most one join sound per 8 s.
        val v = o.optInt("viewers")
        val now = System.currentTimeMillis()
        // vPrev is null on the first poll, so the initial viewer count never counts as a join. A
        // message sound picked above takes precedence over a join.
        if (kind == null && vPrev != null && v > vPrev!! && !chatOpenedByMe && c.join != "off"
            && now - lastJoin > 8_000) { kind = c.join; lastJoin = now }
        vPrev = v
        kind?.let { play(it) }
    }

    /** Synthesizes the preset into a 1.3 s mono buffer and plays it once. */
    fun play(kind: String) {
        if (kind == "off") return
        // 44100·1.3 = 57330 samples, which is 114660 bytes as 16-bit mono (n*2 below).
        val n = (SR * 1.3).toInt()
        scope.launch {
            val buf = FloatArray(n)
            when (kind) {
                "icq" -> {
                    tone(buf, "triangle", 620.0, 660.0, 0.020, 0.14, 0.70, warm = true)
                    tone(buf, "triangle", 500.0, 430.0, 0.210, 0.30, 0.70, warm = true)
                }
                "bulk" -> tone(buf, "sine", 260.0, 980.0, 0.020, 0.16, 0.60, sweep = 0.11)
                "dzin" -> {
                    tone(buf, "sine", 1568.0, 0.0, 0.020, 1.10, 0.35)
                    tone(buf, "sine", 2352.0, 0.0, 0.020, 0.70, 0.14)
                    tone(buf, "sine", 3920.0, 0.0, 0.020, 0.35, 0.06)
                }
                "knock" -> {
                    tone(buf, "sine", 190.0, 90.0, 0.020, 0.09, 0.90)
                    tone(buf, "sine", 190.0, 90.0, 0.180, 0.09, 0.90)
                }
                else -> return@launch
            }
            // Mixed notes can still exceed ±1, so they are clamped before scaling to 16-bit. For
            // example, 0.5 becomes 16383.
            val pcm = ShortArray(n) { (buf[it].coerceIn(-1f, 1f) * 32767).toInt().toShort() }
            runCatching {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(SR).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(n * 2).build()
                track.write(pcm, 0, n)
                track.play()
                // The wait of 1.5 s is longer than the 1.3 s clip, so release comes after static
                // playback ends.
                delay(1500)
                track.release()
            }
        }
    }

    /**
     * Mixes one note into [out], starting [start] s in and lasting [dur] s.
     * The pitch glides exponentially from [f0] to [f1] over [sweep] s
     * (no glide when [f1] is 0); [warm] passes it through a one-pole low-pass.
     */
    private fun tone(
        out: FloatArray, shape: String, f0: Double, f1: Double,
        start: Double, dur: Double, peak: Double,
        sweep: Double = dur, warm: Boolean = false,
    ) {
        val sr = SR.toDouble()
        var ph = 0.0; val off = (sr * start).toInt(); val ns = (sr * dur).toInt()
        var lp = 0.0
        for (i in 0..<ns) {
            val t = i / sr
            // The glide is geometric. For "bulk" (260→980 Hz over 0.11 s), at t=0.055 f =
            // 260·√(980/260) ≈ 505 Hz. Once t passes sweep, the pitch stays at f1.
            val f = if (f1 > 0) exp(ln(f1 / f0) * (t / sweep).coerceAtMost(1.0)) * f0 else f0
            ph += f * (2 * PI) / sr
            // asin(sin φ)·2/π is a triangle wave spanning [-1, 1].
            var x = if (shape == "triangle") asin(sin(ph)) * (2.0 / PI)
                    else sin(ph)
            // 8 ms linear attack, then exponential decay to -80 dB at the end
            x = x * peak * (if (t < 0.008) t / 0.008
                else exp(ln(0.0001) * ((t - 0.008) / (dur - 0.008))))
            if (warm) {
                // one-pole low-pass, coefficient 2π·2200/44100
                lp += (x - lp) * 0.313446886072451.coerceAtMost(1.0); x = lp
            }
            val j = off + i
            // Samples past the 1.3 s buffer are dropped. The 0.55 gain leaves headroom because
            // overlapping notes add together.
            if (j < out.size) out[j] += x.toFloat() * 0.55f
        }
    }

}
