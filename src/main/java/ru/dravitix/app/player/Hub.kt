package ru.dravitix.app.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.MoodItem
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

// Эфир — это радио либо МУД в режиме эфира.
fun Source.isAir(): Boolean = this == Source.Radio || this is Source.Mood && air

/**
 * Всё, что звучит: один ExoPlayer и источник (очередь, радио, МУД, сканер). Шаги из соседних
 * файлов проверяют [gen]: новый запуск увеличивает его, и запоздавший шаг старого ничего не трогает.
 */
object Hub {
    internal val _state = MutableStateFlow(HubState())
    val state: StateFlow<HubState> = _state

    lateinit var player: ExoPlayer
        private set
    /** Плеер для MediaSession: в эфире без перемотки и переходов. */
    lateinit var sessionPlayer: Player
        private set
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var gen = 0
        private set
    /** Когда началась буферизация (elapsedRealtime), 0 — не буферизуется. */
    var bufferingSince = 0L
    /** Ошибки воспроизведения подряд; READY сбрасывает. */
    var failStreak = 0

    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences

    // ── очередь ──
    private val _queueMode = MutableStateFlow("")
    /** "shuffle", "repeat" или "" — по порядку. */
    val queueMode: StateFlow<String> = _queueMode

    // ── радио ──
    private val _station = MutableStateFlow(0)
    /** Какое радио выбрано на тюнере (0 — общий эфир). */
    val station: StateFlow<Int> = _station
    private val sid = UUID.randomUUID().toString()
    private var hbJob: Job? = null

    // ── МУД ──
    private val _moodCycle = MutableStateFlow(false)
    val moodCycle: StateFlow<Boolean> = _moodCycle
    private val _moodNote = MutableStateFlow<String?>(null)
    val moodNote: StateFlow<String?> = _moodNote
    /** Последний выбранный уровень МУДа (бегунок встаёт на него). */
    var moodSaved = 50f
        private set
    private val moodRecent = ArrayDeque<Int>()

    // ── таймер сна ──
    /** Когда уснуть (currentTimeMillis), 0 — таймер выключен. */
    val sleepUntil = MutableStateFlow(0L)
    private var sleepJob: Job? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        prefs = app.getSharedPreferences("hub", Context.MODE_PRIVATE)
        moodSaved = prefs.getFloat("mood", 50f)
        player = ExoPlayer.Builder(app)
            .setMediaSourceFactory(DefaultMediaSourceFactory(app).setLoadErrorHandlingPolicy(NetRetryPolicy()))
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(HubInit1())
        sessionPlayer = HubInit2(player)
    }

    // ── общий запуск трека ──

    /** Ставит трек в плеер с позиции [fromMs]; сохранённый офлайн трек звучит из своего файла. */
    private fun load(src: Source, t: Track, fromMs: Long = 0L) {
        val uri = Offline.local(t.id) ?: t.src
        bufferingSince = 0L
        val meta = MediaMetadata.Builder().setTitle(t.title).setArtist(t.author)
            .setArtworkUri(t.cover?.let(Uri::parse)).build()
        // the old source still holds while the player lets go of its track: leaving the radio says «left»
        player.setMediaItem(MediaItem.Builder().setMediaId(t.id.toString()).setUri(uri.orEmpty())
            .setMediaMetadata(meta).build(), fromMs)
        _state.value = HubState(source = src, track = t, loading = true, radio = _state.value.radio.takeIf { src == Source.Radio })
        player.prepare()
        player.play()
        // звук не обрывается в фоне: сервис держит MediaSession и уведомление
        app.startService(Intent(app, PlaybackService::class.java))
    }

    /** Трек очереди или МУДа: отметка запуска и учёт 30 с звучания. */
    private fun playTrack(src: Source, t: Track) {
        val g = ++gen
        load(src, t)
        scope.launch { PlayTrackPlay(t) }
        scope.launch { PlayTrackHeard(scope, g, t, src) }
    }

    // ── очередь ──

    fun playQueue(name: String, tracks: List<Track>, index: Int) {
        val i = index.coerceIn(tracks.indices)
        playTrack(Source.Queue(name, tracks, i), tracks[i])
    }

    fun setQueueMode(m: String) {
        // повторное нажатие выключает режим
        _queueMode.value = if (_queueMode.value == m) "" else m
    }

    /**
     * Шаг по источнику: в очереди на [delta] треков (вперемешку — случайный, «повтор» — тот же,
     * если шаг не от пользователя), в МУДе — следующая песня настроения, в сканере — следующий
     * отрывок. Эфир не листается.
     */
    fun skip(delta: Int, user: Boolean) {
        when (val src = _state.value.source) {
            is Source.Queue -> {
                val n = src.tracks.size
                val i = when {
                    _queueMode.value == "repeat" && !user -> src.index
                    _queueMode.value == "shuffle" && n > 1 -> (src.index + 1 + Random.nextInt(n - 1)) % n
                    else -> src.index + delta
                }
                if (i !in 0 until n) {
                    // конец очереди: дальше только по кнопке, с начала
                    if (!user) { player.pause(); return }
                    return playQueue(src.name, src.tracks, (i + n) % n)
                }
                playQueue(src.name, src.tracks, i)
            }
            is Source.Mood -> if (delta > 0) { val g = ++gen; scope.launch { nextStep(g) } } else player.seekTo(0)
            is Source.Scan -> stepScan(gen, src, delta)
            else -> {}
        }
    }

    fun next() = skip(+1, user = true)

    /** Назад: после первых 3 с — к началу трека, иначе предыдущий трек. */
    fun prev() {
        if (player.currentPosition > 3_000 && _state.value.source?.isAir() != true) player.seekTo(0) else prevTrack()
    }

    fun prevTrack() = skip(-1, user = true)

    fun toggle() {
        val s = _state.value
        when {
            player.isPlaying -> player.pause()
            // эфир после паузы — снова в прямой эфир, а не с места паузы
            s.source == Source.Radio -> playRadio()
            s.source is Source.Mood && s.track == null -> playMood(s.source.level)
            s.source == null -> {}
            else -> {
                if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                player.play()
            }
        }
    }

    fun stop() {
        gen++
        player.stop()
        player.clearMediaItems()
        _state.value = HubState()
    }

    /** Трек доигран до конца (STATE_ENDED). */
    fun onEnded() {
        val s = _state.value
        val t = s.track ?: return
        val g = gen
        when (val src = s.source) {
            Source.Radio -> {
                scope.launch { completeRadioTrack(t) }
                scope.launch { tuneRadioStep(g) }
            }
            is Source.Mood -> {
                scope.launch { completeTrack(t) }
                scope.launch { nextStep(g) }
            }
            is Source.Queue -> {
                scope.launch { completeTrack(t) }
                skip(+1, user = false)
            }
            is Source.Scan -> stepScan(g, src, 1)
            null -> {}
        }
    }

    /**
     * Ошибка плеера: мёртвый файл (4xx, не читается) пропускаем, остальное (сеть) готовим заново.
     * После нескольких ошибок подряд перестаём.
     */
    fun onFailed(e: PlaybackException) {
        failStreak++
        _state.value = _state.value.copy(playing = false, loading = false, error = "Не удалось воспроизвести")
        if (failStreak > MAX_FAILS) return
        val g = gen
        val dead = e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
            e.errorCode in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
        scope.launch { if (dead || failStreak > 2) onFailedNext(g) else onFailedPrepare(g) }
    }

    // ── радио ──

    fun playRadio(r: Int = _station.value) {
        _station.value = r
        val g = ++gen
        _state.value = HubState(source = Source.Radio, loading = true)
        scope.launch { PlayRadioTune(g) }
    }

    /**
     * Что сейчас в эфире → тот же трек догоняем перемоткой, другой ставим с той секунды, на которой
     * он идёт у всех.
     */
    suspend fun tuneRadio(g: Int) {
        if (g != gen) return
        var now = runCatching { Api.radioNow(_station.value) }.getOrElse {
            if (g == gen) _state.value = _state.value.copy(loading = false, error = "Эфир недоступен")
            delay(5_000); return tuneRadio(g)
        }
        val cur = _state.value.track
        // доиграли раньше эфира: ждём, пока он сменит трек
        if (player.playbackState == Player.STATE_ENDED && now.track.id == cur?.id) {
            delay(((now.track.duration - now.offset) * 1000).toLong().coerceAtLeast(0) + 300)
            now = runCatching { Api.radioNow(_station.value) }.getOrNull() ?: return tuneRadio(g)
        }
        if (g != gen) return
        val at = (now.offset * 1000).toLong() + (System.currentTimeMillis() - now.at)
        if (now.track.id == cur?.id && player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE) {
            _state.value = _state.value.copy(radio = now)
            player.seekTo(at)
            player.play()
            return
        }
        _state.value = _state.value.copy(radio = now)
        load(Source.Radio, now.track, at)
        scope.launch { PlayTrackHeard(scope, g, now.track, Source.Radio) }
    }

    /** Буферизация затянулась: эфир ушёл вперёд — догоняем. */
    suspend fun rejoinRadio(g: Int) = tuneRadio(g)

    /** Пока эфир звучит — heartbeat каждые 30 с, на паузе — один с отметкой «ушёл». */
    fun heartbeat(playing: Boolean) {
        hbJob?.cancel()
        hbJob = scope.launch { if (playing) heartbeatLoop(this, ::hbBody) else heartbeatOnce(::hbBody) }
    }

    private fun hbBody(resume: Boolean) = JSONObject().put("sid", sid).put("radio", _station.value)
        .put("track", _state.value.track?.id).put("listening", resume)

    // ── МУД ──

    fun playMood(level: Int) {
        val l = level.coerceIn(0, 100)
        moodSaved = l.toFloat()
        prefs.edit().putFloat("mood", moodSaved).apply()
        val old = _state.value.source as? Source.Mood
        val g = ++gen
        _moodNote.value = null
        _state.value = HubState(source = Source.Mood(l, old?.wave ?: false, old?.dir ?: 1, old?.air ?: false), loading = true)
        scope.launch { PlayMoodNext(g) }
    }

    /**
     * Песня настроения: [replace] — смена песни (следующая, в волне — на следующем уровне), иначе
     * песня ставится, только если сейчас ничего нет.
     */
    suspend fun nextMood(g: Int, replace: Boolean) {
        if (g != gen) return
        var m = _state.value.source as? Source.Mood ?: return
        if (!replace && _state.value.track != null) return
        if (replace && m.wave) {
            val (target, dir, atEnd) = waveNext(m.level, m.dir)
            m = m.copy(level = target, dir = dir)
            _moodNote.value = if (atEnd) "Волна дошла до самого «бодрее» — остаёмся здесь" else null
        }
        val items = runCatching { moodItems(m.level) }.getOrElse {
            if (g == gen) _moodNote.value = "Нет связи — пробуем ещё раз"
            delay(5_000); return nextMood(g, replace)
        }
        if (g != gen) return
        val cur = _state.value.track?.id
        val item = items.firstOrNull { it.id != cur && it.id !in moodRecent } ?: items.firstOrNull { it.id != cur }
            ?: items.firstOrNull()
        if (item == null) {
            _state.value = _state.value.copy(source = m, loading = false)
            _moodNote.value = "Для этого настроения пока нет песен"
            return
        }
        moodRecent.addLast(item.id)
        while (moodRecent.size > 4) moodRecent.removeFirst()
        playTrack(m, Library.track(item.id) ?: item.track())
    }

    private suspend fun moodItems(level: Int): List<MoodItem> {
        val a = Api.call("/api/mood?level=$level").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            MoodItem(o.getInt("id"), o.str("title"), o.optDouble("e", 0.5), o.str("src"), o.str("author"),
                o.str("handle"), o.optBoolean("explicit"),
                o.optDouble("bpm").takeIf { !it.isNaN() }, o.str("mkey").ifBlank { null })
        }
    }

    private fun MoodItem.track() = Track(id, title, author, handle, null, src.abs(), 0.0, null,
        "", "", 0, false, explicit = explicit, bpm = bpm, mkey = mkey)

    fun setMoodWave(on: Boolean) {
        val m = _state.value.source as? Source.Mood
        if (m == null) {
            if (on) { playMood(moodSaved.toInt()); setMoodWave(true) }
            return
        }
        _moodNote.value = null
        _state.value = _state.value.copy(source = m.copy(wave = on, dir = 1))
        val g = gen
        scope.launch { SetMoodWaveNext(g) }
    }

    fun setMoodCycle(on: Boolean) { _moodCycle.value = on }

    /**
     * Следующая ступень волны: вверх по [WAVE_STEP]; по кругу у краёв разворачивается, без круга
     * у самого «бодрее» остаётся на месте (atEnd).
     */
    fun waveNext(level: Int, dir: Int): Triple<Int, Int, Boolean> {
        val cycle = _moodCycle.value
        val d = when {
            !cycle -> 1
            level >= 100 -> -1
            level <= 0 -> 1
            else -> if (dir < 0) -1 else 1
        }
        return Triple((level + d * WAVE_STEP).coerceIn(0, 100), d, !cycle && level >= 100)
    }

    // ── сканер ──

    fun playScan(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        stepScan(gen, Source.Scan(tracks, -1), 1)
    }

    /** Следующий отрывок: трек с его припева (hook), через 12 с — дальше; после последнего — стоп. */
    fun stepScan(g: Int, s: Source.Scan, step: Int) {
        if (g != gen) return
        val i = s.index + step
        if (i !in s.tracks.indices) { stop(); return }
        val src = s.copy(index = i)
        val t = src.tracks[i]
        val from = ((t.hookS ?: 0.0) * 1000).toLong()
        val g2 = ++gen
        load(src, t, from)
        scope.launch { scanAtLoop(scope, g2, from, src, t) }
    }

    /** Из сканера — слушать этот трек целиком, дальше очередью по списку сканера. */
    fun listenFull() {
        val s = _state.value
        val src = s.source as? Source.Scan ?: return
        val t = s.track ?: return
        val q = Source.Queue("Сканер", src.tracks, src.index)
        val g = ++gen
        _state.value = s.copy(source = q)
        player.seekTo(0)
        player.play()
        scope.launch { listenFull(t) }
        scope.launch { PlayTrackHeard(scope, g, t, q) }
    }

    // ── таймер сна ──

    /** Уснуть через [min] минут; 0 — выключить таймер. */
    fun sleepIn(min: Int) {
        sleepJob?.cancel()
        sleepUntil.value = if (min > 0) System.currentTimeMillis() + min * 60_000L else 0L
        if (min > 0) sleepJob = scope.launch { setSleepTimer(min) }
    }

    private const val MAX_FAILS = 5
    private const val WAVE_STEP = 10
}
