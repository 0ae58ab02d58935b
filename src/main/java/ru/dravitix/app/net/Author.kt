/*
 * Wraps the server's author endpoints through Api.call and keeps two cached views: linked Suno
 * profiles and the user's own tracks. Each is exposed as a read-only StateFlow that stays null
 * until its first load, and reset puts both back to null. Most track mutations finish by calling
 * loadTracks, so observers of tracks see the server's state after each change. Profile changes
 * instead replace the profile cache from the handles array in the response. mine only reads the
 * cache, so it finds nothing until loadTracks or a mutation has run.
 */
package ru.dravitix.app.net

import android.content.Context
import android.net.Uri
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Авторская часть: профиль Suno, мои треки, публикация, правки, обложка, полки. */
object Author {
    /**
     * cover goes through abs(). ownCover comes from "own_cover", which optBoolean reads as false
     * when the key is absent.
     */
    data class Album(val name: String, val count: Int, val cover: String?, val ownCover: Boolean = false)

    /**
     * Null means "not loaded yet" and is distinct from an empty list that was loaded; reset
     * restores null.
     */
    private val _profiles = MutableStateFlow<List<SunoProfile>?>(null)
    val profiles: StateFlow<List<SunoProfile>?> = _profiles
    private val _tracks = MutableStateFlow<List<MyTrack>?>(null)
    val tracks: StateFlow<List<MyTrack>?> = _tracks

    fun reset() { _profiles.value = null; _tracks.value = null }

    /**
     * A null array gives a range of 0 until 0, so a!! is never reached. A blank display_name falls
     * back to the handle, and a missing "shown" counts as true.
     */
    private fun profilesFrom(a: JSONArray?): List<SunoProfile> =
        (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.map {
            val h = it.str("handle")
            SunoProfile(h, it.str("display_name").ifBlank { it.str("handle") },
                it.str("avatar").abs(), it.optBoolean("shown", true))
        }

    /**
     * The PUT response carries the full handles list, which replaces the cached profiles; if the
     * array is missing, the cache becomes empty.
     */
    suspend fun setShown(handle: String, shown: Boolean) {
        val r = Api.call("/api/me/handles/${Uri.encode(handle)}/shown", "PUT",
            Api.json(JSONObject().put("shown", shown))) as JSONObject
        _profiles.value = profilesFrom(r.optJSONArray("handles"))
    }

    suspend fun loadProfiles(): List<SunoProfile> {
        val me = Api.call("/api/me") as JSONObject
        return profilesFrom(me.optJSONArray("handles")).also { _profiles.value = it }
    }

    /**
     * Fetches at most 500 of the user's tracks. getJSONArray throws if "tracks" is absent. The
     * list is sorted newest first by createdAt before it is published to the flow.
     */
    suspend fun loadTracks(): List<MyTrack> {
        val d = Api.call("/api/tracks?mine=true&limit=500") as JSONObject
        val a = d.getJSONArray("tracks")
        return (0 until a.length()).map { a.getJSONObject(it) }.map { MyTrack(Track.from(it), it) }
            .sortedByDescending { it.t.createdAt }.also { _tracks.value = it }
    }

    /**
     * Searches only the cached list, so it returns null when tracks are unloaded or the id is not
     * among them.
     */
    fun mine(id: Int): MyTrack? = _tracks.value?.firstOrNull { it.t.id == id }

    /**
     * Returns the handle as the server echoes it, paired with the code the user must place in
     * their Suno profile.
     */
    suspend fun challenge(handle: String): Pair<String, String> {
        val d = Api.call("/api/verify/challenge", "POST",
            Api.json(JSONObject().put("handle", handle))) as JSONObject
        return d.str("handle") to d.str("code")
    }

    /**
     * Returns null on success after refreshing profiles from the response. Otherwise it picks a
     * user-facing message by "reason", and any unknown or missing reason falls to the last message
     * about the About field.
     */
    suspend fun verify(handle: String, code: String): String? {
        val d = Api.call("/api/me/handles", "POST",
            Api.json(JSONObject().put("handle", handle).put("code", code)), auth = true) as JSONObject
        if (d.optBoolean("verified")) {
            _profiles.value = profilesFrom(d.optJSONArray("handles"))
            return null
        }
        return when (d.str("reason")) {
            "code_expired" -> "Код истёк — возьмите новый"
            "code_unknown" -> "Код не узнан — возьмите новый и вставьте его целиком"
            "fetch_failed" -> "Suno сейчас не ответил — попробуйте ещё раз через минуту"
            else ->
                "Код не найден в About. Проверьте, что нажали Save в Suno и вставили код целиком; Suno обновляет профиль до минуты."
        }
    }

    // Публикация
    suspend fun publish(url: String, genre: String, album: String, sourcesOk: Boolean): MyTrack {
        // The URL is trimmed and rights is always sent as true. After the POST, the tracks are
        // reloaded so the returned item comes from the fresh cache. If the new id is not in that
        // list (for example, beyond the 500 limit), a MyTrack is built from the POST response
        // instead.
        val d = Api.call(
            "/api/tracks", "POST",
            Api.json(JSONObject().put("sunoUrl", url.trim()).put("genre", genre)
                .put("album", album).put("rights", true).put("sourcesOk", sourcesOk)), auth = true
        ) as JSONObject
        loadTracks()
        return mine(d.getInt("id")) ?: MyTrack(Track.from(d), d)
    }

    /**
     * The content type falls back to audio/mpeg when the resolver cannot tell. The "hold" field is
     * sent only when hold is true. The raw server response is returned after the cache reload.
     */
    suspend fun uploadFile(ctx: Context, tid: Int, uri: Uri, hold: Boolean): JSONObject {
        val name = displayName(ctx, uri)
        val ctype = ctx.contentResolver.getType(uri) ?: "audio/mpeg"
        val b = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("tid", tid.toString())
        if (hold) b.addFormDataPart("hold", "1")
        b.addFormDataPart("file", name, UriBody(ctx, uri, ctype))
        val d = Api.call("/api/tracks/file", "POST", b.build(), auth = true) as JSONObject
        loadTracks(); return d
    }

    // A/B-версии
    suspend fun abStatus(tid: Int): JSONObject = Api.call("/api/tracks/$tid/ab") as JSONObject

    /**
     * Sends the same multipart shape as uploadFile without a hold field, and returns nothing once
     * the tracks are reloaded.
     */
    suspend fun abStart(ctx: Context, tid: Int, uri: Uri) {
        val ctype = ctx.contentResolver.getType(uri) ?: "audio/mpeg"
        Api.call("/api/tracks/ab", "POST", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("tid", tid.toString())
            .addFormDataPart("file", displayName(ctx, uri), UriBody(ctx, uri, ctype)).build(), auth = true)
        loadTracks()
    }

    /**
     * Only reports which version was viewed, so the track cache is left as it is.
     */
    suspend fun abView(tid: Int, ver: String) {
        Api.call("/api/tracks/$tid/ab/view", "PUT", Api.json(JSONObject().put("ver", ver)))
    }

    /**
     * keep names the version the server should retain; the tracks are reloaded afterwards.
     */
    suspend fun abFinish(tid: Int, keep: String) {
        Api.call("/api/tracks/$tid/ab/finish", "POST", Api.json(JSONObject().put("keep", keep)), auth = true)
        loadTracks()
    }

    /**
     * The default empty ver means no "ver" part is sent at all.
     */
    suspend fun uploadVocals(ctx: Context, tid: Int, uri: Uri, ver: String = "") {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("tid", tid.toString())
        if (ver.isNotBlank()) b.addFormDataPart("ver", ver)
        val ctype = ctx.contentResolver.getType(uri) ?: "audio/mpeg"
        b.addFormDataPart("file", displayName(ctx, uri), UriBody(ctx, uri, ctype))
        Api.call("/api/tracks/vocals", "POST", b.build(), auth = true)
        loadTracks()
    }

    /**
     * The ver query parameter is appended only when ver is not blank.
     */
    suspend fun dropVocals(tid: Int, ver: String = "") {
        Api.call("/api/tracks/$tid/vocals" + if (ver.isBlank()) "" else "?ver=$ver", "DELETE")
        loadTracks()
    }

    suspend fun dropFile(tid: Int) { Api.call("/api/tracks/$tid/file", "DELETE"); loadTracks() }

    /**
     * The bytes are sent as cover.jpg with type image/jpeg, whatever the caller encoded.
     */
    suspend fun uploadCover(tid: Int, jpeg: ByteArray) {
        Api.call(
            "/api/tracks/$tid/cover", "POST",
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "cover.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())).build(),
            auth = true
        )
        loadTracks()
    }

    suspend fun resetCover(tid: Int) { Api.call("/api/tracks/$tid/cover", "DELETE"); loadTracks() }

    /**
     * Shared by the field setters below: PUT to /api/tracks/{tid}/{what} with the given body, then
     * refresh the tracks.
     */
    private suspend fun put(tid: Int, what: String, b: JSONObject) {
        Api.call("/api/tracks/$tid/$what", "PUT", Api.json(b)); loadTracks()
    }

    // Полки
    suspend fun albums(): List<Album> {
        // Albums are not cached here, so each call hits the server. A missing "albums" array
        // yields an empty list.
        val d = Api.call("/api/me/albums") as JSONObject
        val a = d.optJSONArray("albums") ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }
            .map { Album(it.str("name"), it.optInt("count"), it.str("cover").abs(), it.optBoolean("own_cover")) }
    }

    /**
     * Reloads the track cache after the rename; callers wanting new album data call albums()
     * again.
     */
    suspend fun renameAlbum(old: String, new: String) {
        Api.call("/api/albums", "PUT", Api.json(JSONObject().put("old", old).put("new", new))); loadTracks()
    }

    /**
     * Sends the complete ordered list of album names and does not reload anything.
     */
    suspend fun albumsOrder(names: List<String>) {
        Api.call("/api/albums/positions", "PUT", Api.json(JSONObject().put("names", JSONArray(names))))
    }

    suspend fun albumTracksOrder(name: String, ids: List<Int>) {
        Api.call("/api/albums/order", "PUT",
            Api.json(JSONObject().put("name", name).put("trackIds", JSONArray(ids)))); loadTracks()
    }

    suspend fun albumCover(name: String, jpeg: ByteArray) {
        Api.call(
            "/api/albums/cover", "POST",
            MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", name)
                .addFormDataPart("file", "cover.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())).build(),
            auth = true
        )
    }

    /**
     * URLEncoder form-encodes the name, so a space becomes "+".
     */
    suspend fun albumCoverReset(name: String) {
        Api.call("/api/albums/cover?name=" + URLEncoder.encode(name, "UTF-8"), "DELETE")
    }

    /**
     * Requests run one after another, and the single reload comes after the last one. An empty ids
     * list only reloads.
     */
    suspend fun makeAlbum(name: String, ids: List<Int>) {
        // Каждый трек переносится в полку отдельным запросом
        for (id in ids) Api.call("/api/tracks/$id/album", "PUT", Api.json(JSONObject().put("album", name)))
        loadTracks()
    }

    // Точечные правки трека (владелец)
    suspend fun setTitle(tid: Int, v: String) = put(tid, "title", JSONObject().put("title", v))
    suspend fun setGenre(tid: Int, v: String) = put(tid, "genre", JSONObject().put("genre", v))
    /**
     * JSONObject.put with a null value removes the key, so JSONObject.NULL is used to send an
     * explicit null that clears the subgenre.
     */
    suspend fun setSubgenre(tid: Int, v: String?) = put(tid, "subgenre", JSONObject().put("subgenre", v ?: JSONObject.NULL))
    suspend fun setStyle(tid: Int, v: String) = put(tid, "style", JSONObject().put("style", v))
    suspend fun resetStyle(tid: Int) { Api.call("/api/tracks/$tid/style", "DELETE"); loadTracks() }
    suspend fun setLyrics(tid: Int, v: String) = put(tid, "lyrics", JSONObject().put("lyrics", v))
    suspend fun setAlbum(tid: Int, v: String) = put(tid, "album", JSONObject().put("album", v))
    suspend fun setExplicit(tid: Int, v: Boolean) = put(tid, "explicit", JSONObject().put("explicit", v))
    suspend fun setOffline(tid: Int, v: Boolean) = put(tid, "offline", JSONObject().put("offline", v))
    suspend fun setUnlisted(tid: Int, v: Boolean) = put(tid, "unlisted", JSONObject().put("unlisted", v))
    /**
     * A null time is sent as JSON null rather than dropping the "at" key.
     */
    suspend fun release(tid: Int, at: Double?) = put(tid, "release", JSONObject().put("at", at ?: JSONObject.NULL))
    suspend fun delete(tid: Int) { Api.call("/api/tracks/$tid", "DELETE"); loadTracks() }

    /**
     * Reads lyrics from the single-track endpoint instead of the cache, returning str("lyrics") of
     * that object.
     */
    suspend fun lyrics(tid: Int): String = (Api.call("/api/tracks/$tid") as JSONObject).str("lyrics")

    // Монетка
    private fun coin(o: JSONObject) = Coin(
        o.optBoolean("available"), o.optInt("seconds_left"), o.optInt("tails"), o.optInt("pity"), o.optInt("to_pity")
    )

    /**
     * The private coin(o) parser reads missing numbers as 0 and a missing "available" as false.
     */
    suspend fun coin(): Coin = coin(Api.call("/api/coin") as JSONObject)

    /**
     * The same response object is returned raw and also parsed into a Coin, after the tracks are
     * reloaded.
     */
    suspend fun flip(tid: Int): Pair<JSONObject, Coin> {
        val d = Api.call("/api/coin/flip", "POST", Api.json(JSONObject().put("trackId", tid))) as JSONObject
        loadTracks()
        return d to coin(d)
    }

    // Жанры / неделя автора
    suspend fun genres(): Pair<List<String>, Map<String, List<String>>> {
        // With no "genres" array, both the list and the map are empty.
        val d = Api.call("/api/genres") as JSONObject
        val arr = d.optJSONArray("genres")
        val g = if (arr == null) emptyList()
        else (0 until arr.length()).map { arr.optString(it) }
        val sub = d.optJSONObject("sub")
        // Each genre maps to its subgenre array from "sub", or to an empty list when "sub" or that
        // key is missing. For example, genres ["rock"] with sub {} gives {"rock": []}.
        val map = g.associateWith { sub?.optJSONArray(it)?.let { a -> (0 until a.length()).map(a::optString) } ?: emptyList() }
        return g to map
    }

    /**
     * Returns null when the response has no "author" object.
     */
    suspend fun week(): JSONObject? = (Api.call("/api/me/week") as JSONObject).optJSONObject("author")
}
