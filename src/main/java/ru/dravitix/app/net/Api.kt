package ru.dravitix.app.net

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.dravitix.app.auth.Session

/** Константы доменного слоя: база API, карты тональностей/темпов, отрисовка ключа/BPM, парсинг полей JSON. */

const val BASE = "https://app.example"

/** Every request to the site: one OkHttp client whose session cookie survives a restart. */
object Api {
    lateinit var http: OkHttpClient
        private set

    private val JSON = "application/json".toMediaType()

    fun init(ctx: Context) {
        http = OkHttpClient.Builder()
            .cookieJar(PrefsCookieJar(ctx.applicationContext))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun json(o: JSONObject): RequestBody = o.toString().toRequestBody(JSON)

    /**
     * A request to the site; the reply is read as JSON (an empty or non-JSON body gives {}).
     * A non-2xx reply throws ApiError with the server's detail text; with [auth] a 401 asks to
     * sign in. [multipart] uploads get no write/read time limit.
     */
    suspend fun call(
        path: String, method: String = "GET", body: RequestBody? = null,
        auth: Boolean = false, multipart: Boolean = false,
    ): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(if (path.startsWith("http")) path else BASE + path)
            .method(method, body ?: if (method == "GET" || method == "DELETE") null else json(JSONObject()))
            .build()
        val client = if (multipart) http.newBuilder().writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS).build() else http
        client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            val data = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!r.isSuccessful) {
                val detail = data.opt("detail")
                val msg = (detail as? String)?.ifBlank { null }
                    ?: data.optString("error").ifBlank { null }
                    ?: if (auth && r.code == 401) "Сначала войдите" else "Сервер ответил ${r.code}"
                throw ApiError(r.code, msg, data)
            }
            data
        }
    }

    /** POST for counters and pings: failures give null instead of an exception. */
    suspend fun post(path: String, body: JSONObject? = null): JSONObject? =
        runCatching { call(path, "POST", json(body ?: JSONObject())) }.getOrNull()

    suspend fun track(id: Int): Track = Track.from(call("/api/tracks/$id"))

    suspend fun tracks(sort: String, limit: Int): List<Track> {
        val a = call("/api/tracks?sort=$sort&limit=$limit").getJSONArray("tracks")
        return (0 until a.length()).map { Track.from(a.getJSONObject(it)) }
    }

    /** What radio [r] (0 — the shared broadcast) plays now, at which second, and what comes next. */
    suspend fun radioNow(r: Int = 0): RadioNow {
        val o = call("/api/radio/now?r=$r")
        val n = o.optJSONArray("next")
        val next = (0 until (n?.length() ?: 0)).map { n!!.getJSONObject(it) }.map { x ->
            RadioNext(x.getInt("id"), x.str("title"), x.str("author"), x.str("handle"), x.optBoolean("air"),
                if (x.isNull("battle")) null else x.optInt("battle"), x.optBoolean("explicit"))
        }
        return RadioNow(Track.from(o.getJSONObject("track")), o.optDouble("offset", 0.0), o.optLong("seq"),
            next, o.optInt("listeners"), if (o.isNull("battle")) null else o.optInt("battle"))
    }

    /** The signed-in user's id, 0 when signed out. */
    fun uid(): Int = Session.me.value?.id ?: 0

    /** One battle: battle(id).get() reads it, get("/accept"|"/decline"|"/cancel") answers a call (links in the letters). */
    fun battle(id: Int) = Ref("/api/battles/$id")

    class Ref(private val path: String) {
        suspend fun get(sub: String = ""): JSONObject = call(path + sub)
    }
}

/**
 * Index lookup table for keyIdx; the other four lists must keep the same twelve-pitch order.
 */
private val KEY_SH = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
private val KEY_MAJ = listOf("C", "D♭", "D", "E♭", "E", "F", "F#", "G", "A♭", "A", "B♭", "B")
private val KEY_MIN = listOf("C", "C#", "D", "E♭", "E", "F", "F#", "G", "G#", "A", "B♭", "B")
private val KEY_RU_MAJ = listOf("до","ре-бемоль","ре","ми-бемоль","ми","фа","фа-диез","соль",
    "ля-бемоль","ля","си-бемоль","си")
private val KEY_RU_MIN = listOf("до","до-диез","ре","ми-бемоль","ми","фа","фа-диез","соль",
    "соль-диез","ля","си-бемоль","си")

/** Темпы (диапазоны BPM): slow 0-90, mid 90-120, fast 120-150, vfast 150+. */
val TEMPOS = listOf(
    Triple("slow", "Медленный", 0.0 to 90.0),
    Triple("mid", "Средний", 90.0 to 120.0),
    Triple("fast", "Быстрый", 120.0 to 150.0),
    Triple("vfast", "Очень быстрый", 150.0 to 1e9),
)

internal val STYLE_DROP = Regex(
    "^\\s*(title|prompt|lyrics|other\\s+requirements?|exclude\\s+styles?|negative\\s+tags?|weirdness|instrumental)\\s*:",
    RegexOption.IGNORE_CASE,
)
internal val STYLE_KEEP = Regex(
    "^\\s*(song\\s+style|style|styles|genre|tags?)\\s*:\\s*",
    RegexOption.IGNORE_CASE,
)

/**
 * Missing or JSON-null keys give an empty string, not the text "null".
 */
fun JSONObject.str(k: String) = if (isNull(k)) "" else optString(k)
@JvmName("strOf")
fun str(o: JSONObject?, k: String): String = o?.str(k).orEmpty()

/** Относительный путь (/...) в полный URL; пусто → null. */
fun abs(u: String?): String? = if (u.isNullOrBlank()) null else if (u.startsWith("/")) BASE + u else u
@JvmName("absOf")
fun String?.abs(): String? = abs(this)

private fun keyIdx(k: String?): Pair<Int, Boolean>? {
    if (k.isNullOrBlank()) return null
    // A trailing m marks minor: "C#m" gives index 1, minor; unknown names give null.
    val minor = k.endsWith("m")
    val i = KEY_SH.indexOf(if (minor) k.dropLast(1) else k)
    return if (i < 0) null else i to minor
}

/** Тональность короткими латинскими (E♭m, A♭). */
fun keyShort(k: String?): String = keyIdx(k)?.let { (i, m) -> if (m) KEY_MIN[i] + "m" else KEY_MAJ[i] } ?: ""
/** Тональность по-русски (до-диез минор). */
fun keyRu(k: String?): String = keyIdx(k)?.let { (i, m) -> if (m) KEY_RU_MIN[i] + " минор" else KEY_RU_MAJ[i] + " мажор" } ?: ""
/** BPM близок к ref с точностью ±4% (×1, ×0.5 или ×2). */
fun bpmNear(b: Double?, ref: Int): Boolean = bpmFactor(b, ref) != 0.0
/** Множитель для b, при котором он становится ref (1/0.5/2, ±4%), иначе 0.
 *  Напр. BPM 45 при ref 90 → 2, BPM 180 при ref 90 → 0.5. */
fun bpmFactor(b: Double?, ref: Int): Double {
    if (b == null || ref <= 0) return 0.0
    // With ref 120, BPM 62 gives 62*2/120 ≈ 1.033, within 4%, so 2.
    return listOf(1.0, 0.5, 2.0).firstOrNull { kotlin.math.abs(b * it / ref - 1) <= 0.04 } ?: 0.0
}

/** Подпись темпа+ключа с множителем к ref: без ref, при том же темпе или без совпадения — tempoLabel, иначе "BPM · множитель ≈ эффективный · ключ". */
fun Track.tempoLabelFor(ref: Int?): String {
    val f = if (ref == null) 1.0 else bpmFactor(bpm, ref)
    if (bpm == null || f == 1.0 || f == 0.0) return tempoLabel
    // One decimal place: BPM 61.3 at ×2 gives 122.6, shown as "122,6"; 122.0 shows as "122".
    val eff = Math.round(bpm * f * 10) / 10.0
    val bpmTxt = if (eff % 1.0 == 0.0) eff.toLong().toString() else eff.toString().replace('.', ',')
    val k = keyShort(mkey)
    return "${Math.round(bpm)} BPM · ${if (f < 1) "вдвое ≈ " else "×2 ≈ "}$bpmTxt" + if (k.isEmpty()) "" else " · $k"
}

/** Категория темпа по BPM (slow/mid/fast/vfast). */
fun tempoOf(b: Double?): String? {
    if (b == null) return null
    // Ranges are half-open, so 90 is mid; negative BPM matches none and gives null.
    return TEMPOS.firstOrNull { b >= it.third.first && b < it.third.second }?.first
}

fun displayName(ctx: Context, uri: Uri): String {
    val name = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()
    // A failed query or empty cursor falls back to the last path segment, then "file".
    return name ?: uri.lastPathSegment ?: "file"
}
