/*
 * Keeps track audio and covers on the device for offline play, with index.json listing each saved
 * track's JSON, file name and source url. init must run first: it sets the folder every other
 * member uses and loads the index into saved. save asks the server which tracks are available,
 * then fetchOne downloads each one, reports progress through loading and rewrites the index under
 * the mutex. remove deletes files and index entries, and sync drops tracks the server marks
 * unavailable and re-downloads those whose audio_url changed. raw holds the index entries that
 * writeIndex writes out, while saved is always rebuilt by rereading the file.
 */
package ru.dravitix.app.net

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Короткий размер: КБ / МБ / ГБ. */
fun fmtBytes(b: Long): String = when {
    // The default locale is used, so the separator may be a comma. For example, 1_500_000_000
    // gives "1.5 ГБ" and 2_400_000 gives "2 МБ".
    b >= 1_000_000_000L -> String.format("%.1f ГБ", b / 1e9)
    b >= 1_000_000L     -> String.format("%.0f МБ", b / 1e6)
    else                -> String.format("%.0f КБ", b / 1e3)
}

/**
 * Офлайн-режим: аудио и обложки лежат в filesDir/offline, индекс — index.json.
 */
object Offline {
    /**
     * Set only by init; any use before init throws UninitializedPropertyAccessException.
     */
    private lateinit var dir: File
    private val lock = Mutex()

    /**
     * Replaced after every index write by readIndex, so it holds only entries whose audio file
     * still exists.
     */
    private val _saved = MutableStateFlow<Map<Int, Saved>>(emptyMap())
    val saved: StateFlow<Map<Int, Saved>> = _saved

    /** id → 0..1 — что сейчас качается и насколько далеко. */
    private val _loading = MutableStateFlow<Map<Int, Float>>(emptyMap())
    val loading: StateFlow<Map<Int, Float>> = _loading

    /** Сырые записи index.json (id → JSON с url/файл), нужны для перезаписи индекса. */
    private val raw = HashMap<Int, org.json.JSONObject>()

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "offline").apply { mkdirs() }
        _saved.value = readIndex()
    }

    private fun index() = File(dir, "index.json")

    /**
     * A missing or broken index, as on first run, gives an empty map. A local id.jpg replaces the
     * track's cover when present, and src is always the local audio file.
     */
    private fun readIndex(): Map<Int, Saved> = runCatching {
        val arr = org.json.JSONArray(index().readText())
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val t = o.getJSONObject("track")
            val id = t.getInt("id")
            val file = File(dir, o.str("file"))
            if (!file.exists()) return@mapNotNull null
            id to Saved(Track.from(t).copy(cover = File(dir, "$id.jpg")
                .takeIf { it.exists() }?.let { Uri.fromFile(it).toString() } ?: Track.from(t).cover,
                src = Uri.fromFile(file).toString()), o.str("url"), file.length())
        }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * Writes only what raw holds, so callers run loadRaw first; otherwise entries not yet loaded
     * would vanish from the file.
     */
    private fun writeIndex() {
        val arr = org.json.JSONArray()
        raw.values.forEach { arr.put(it) }
        index().writeText(arr.toString())
    }

    /**
     * Reads the file only while raw is empty. After that, raw is kept current by fetchOne and
     * remove. A read failure leaves raw empty.
     */
    private fun loadRaw() {
        if (raw.isNotEmpty()) return
        runCatching {
            val arr = org.json.JSONArray(index().readText())
            (0 until arr.length()).forEach { i ->
                val o = arr.getJSONObject(i)
                raw[o.getJSONObject("track").getInt("id")] = o
            }
        }
    }

    /** Локальный путь аудио или null, если трек не сохранён. */
    fun local(id: Int): String? = _saved.value[id]?.track?.src
    fun isSaved(id: Int) = _saved.value.containsKey(id)
    val totalBytes: Long get() = _saved.value.values.sumOf { it.bytes }
    fun list(): List<Track> = _saved.value.values.map { it.track }.sortedBy { it.title.lowercase() }

    /** Грубая оценка занимаемого места для [ts] (трек ~ duration × 29КБ). */
    fun estimate(ts: List<Track>): Long =
        ts.filter { !isSaved(it.id) }.sumOf { (it.duration * 29_000).toLong() }

    /** Проверка доступности на сервере. */
    private suspend fun check(ids: List<Int>): Map<Int, JSONObject> {
        // Ids the server leaves out are not keys in the result, and a missing tracks array gives
        // an empty map.
        val body = Api.json(JSONObject().put("ids", JSONArray(ids)))
        val r = Api.call("/api/offline/check", "POST", body) as JSONObject
        val arr = r.optJSONArray("tracks")
        return (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
            .associateBy { it.optInt("id") }
    }

    /** Скачать [url] в [to] (через .part) и вызвать [onProgress] (0..1). */
    private fun download(url: String, to: File, onProgress: (Float) -> Unit) {
        // Data goes to a .part file and is renamed only after the whole body is read, so the final
        // name never points at a half-written file.
        val part = File(to.path + ".part")
        Api.http.newCall(Request.Builder().url(abs(url)!!).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("Файл не скачался (${resp.code})")
            val body = resp.body!!
            val total = body.contentLength()
            body.byteStream().use { ins ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L; var n: Int
                    while (ins.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n); done += n
                        // Reported only when the length is known; 3 MB read of 6 MB reports 0.5.
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        }
        // The old file is deleted first because renameTo may fail when the target already exists.
        to.delete(); part.renameTo(to)
    }

    /** Сохранить (докачать) список треков. Возвращает число несохранённых. */
    suspend fun save(ts: List<Track>): Int = withContext(Dispatchers.IO) {
        // Already saved tracks and repeated ids are dropped, so each track downloads at most once
        // per call.
        val todo = ts.filter { !isSaved(it.id) }.distinctBy { it.id }
        if (todo.isEmpty()) return@withContext 0
        val avail = check(todo.map { it.id })
        var skipped = 0
        for (t in todo) {
            val a = avail[t.id]
            val url = a?.str("audio_url").orEmpty()
            // A track missing from the reply, not ok, or with a blank url counts as skipped.
            if (a?.optBoolean("ok") != true || url.isBlank()) { skipped++; continue }
            if (!fetchOne(t.id, url)) skipped++
        }
        skipped
    }

    private suspend fun fetchOne(id: Int, url: String): Boolean {
        _loading.update { it + (id to 0f) }
        return try {
            val td = Api.call("/api/tracks/$id") as JSONObject
            // Takes the text after the last dot, up to five characters, or mp3 when there is no
            // dot; ".../a.ogg" gives "ogg".
            val ext = url.substringAfterLast('.', "mp3").take(5)
            val f = File(dir, "$id.$ext")
            download(url, f) { p -> _loading.update { it + (id to p) } }
            // A cover that fails to download is ignored and the track still saves.
            abs(td.str("cover_url"))?.let {
                runCatching { download(it, File(dir, "$id.jpg")) { } }
            }
            // Serialises edits to raw and the index between concurrent fetchOne and remove calls.
            lock.withLock {
                loadRaw()
                // If the earlier copy used another extension, that older file is deleted.
                raw[id]?.str("file")?.takeIf { it != f.name }?.let { File(dir, it).delete() }
                raw[id] = JSONObject().put("track", td).put("file", f.name).put("url", url)
                writeIndex(); _saved.value = readIndex()
            }
            true
        } catch (_: Exception) { false } finally {
            _loading.update { it - id }
        }
    }

    /** Удалить сохранённые треки. */
    suspend fun remove(ids: Collection<Int>) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                loadRaw()
                ids.forEach { id ->
                    raw.remove(id)?.let { File(dir, it.str("file")).delete() }
                    File(dir, "$id.jpg").delete()
                }
                writeIndex(); _saved.value = readIndex()
            }
        }
    }

    /**
     * Сверить сохранённое с сервером. Пересохраняем то, чей audio_url изменился,
     * а помеченные сервером как недоступные — удаляем.
     * Возвращает число удалённых.
     */
    suspend fun sync(): Int = withContext(Dispatchers.IO) {
        val cur = _saved.value
        if (cur.isEmpty()) return@withContext 0
        // If the server check fails, nothing changes and 0 is returned.
        val avail = runCatching { check(cur.keys.toList()) }.getOrNull() ?: return@withContext 0
        // Only an explicit ok=false removes a track; ids missing from the reply are kept.
        val gone = cur.keys.filter { id -> avail[id]?.optBoolean("ok") == false }
        if (gone.isNotEmpty()) remove(gone)
        val changed = cur.filter { (id, rec) ->
            id !in gone && avail[id]?.optBoolean("ok") == true &&
                avail[id]!!.str("audio_url").let { it.isNotBlank() && it != rec.url }
        }.keys
        // Failures here are ignored, and the result counts only removed tracks.
        changed.forEach { id -> fetchOne(id, avail[id]!!.str("audio_url")) }
        gone.size
    }
}
