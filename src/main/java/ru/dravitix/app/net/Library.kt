/*
 * Holds the user's library for the app: a paged track catalog cached for two minutes with an id
 * index, plus liked, heard and playlist sets exposed as StateFlows. catalog() fills the list, the
 * byId index, the liked set (from each track's voted flag) and the heard set; track(), tracks()
 * and likedTracks() read what it last stored. Each playlist change calls the server and then
 * reloads the whole list through loadPlaylists(), so the playlists flow shows the server's reply.
 * The cabinet and mentions calls map server JSON into Listener, Week and Mention values, with
 * missing numbers read as zero and missing arrays as empty lists.
 */
package ru.dravitix.app.net

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Библиотека пользователя: каталог треков, лайки, плейлисты, прослушанное.
 */
object Library {
  private val _liked = MutableStateFlow<Set<Int>>(emptySet())
  val liked: StateFlow<Set<Int>> = _liked
  private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
  val playlists: StateFlow<List<Playlist>> = _playlists

  // Прослушанные треки: заполняются вместе с полным каталогом.
  private val _heard = MutableStateFlow<Set<Int>>(emptySet())
  val heard: StateFlow<Set<Int>> = _heard

  // Общий флаг: открыть «Непрослушанное».
  val openUnheard = MutableStateFlow(false)

  private var catalog: List<Track> = emptyList()
  private val byId = HashMap<Int, Track>()
  /**
   * Fetch time in milliseconds; zero makes the cache check fail, because the current time minus
   * zero is far over 120 000.
   */
  private var catalogAt = 0L

  /** Отметить трек прослушанным локально. */
  fun markHeard(id: Int) { if (id !in _heard.value) _heard.value = _heard.value + id }

  /** Полный каталог, кэш на 2 минуты. */
  suspend fun catalog(force: Boolean = false): List<Track> {
    // A fetch at time t is reused at t+90 000 ms but refetched at t+130 000 ms; an empty catalog
    // is always refetched.
    if (!force && catalog.isNotEmpty() && System.currentTimeMillis() - catalogAt < 120_000) return catalog
    // Страницами по 500, пока очередная страница не окажется неполной.
    val out = ArrayList<Track>(); val heard = HashSet<Int>(); var offset = 0
    while (true) {
      val r = Api.call("/api/tracks?sort=new&lite=1&limit=500&offset=$offset")
      val arr = r.getJSONArray("tracks")
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        out += Track.from(o)
        if (o.optBoolean("heard")) heard += o.optInt("id")
      }
      // With 1200 tracks the offsets are 0, 500 and 1000, and the third page holds 200, which ends
      // the loop. With exactly 1000 tracks, a third request returns 0 items and stops.
      if (arr.length() < 500) break
      offset += 500
    }
    // State is swapped only after every page has loaded, so if a page request throws, the previous
    // catalog, index and flows stay as they were.
    catalog = out; catalogAt = System.currentTimeMillis(); byId.clear()
    out.forEach { byId[it.id] = it }
    // Liked is rebuilt from the server's voted flags and overwrites likes set locally since the
    // last fetch.
    _liked.value = out.filter { it.voted }.map { it.id }.toSet()
    _heard.value = heard
    return out
  }

  fun track(id: Int): Track? = byId[id]
  /**
   * Keeps the order of ids and drops ids that are not in the index.
   */
  fun tracks(ids: List<Int>): List<Track> = ids.mapNotNull { byId[it] }

  /** Сбросить данные прежнего аккаунта; каталог перезагрузится при следующем запросе. */
  suspend fun reset() {
    // Zeroing the timestamp forces the next catalog() call to refetch; catalog and byId keep their
    // entries until then.
    catalogAt = 0
    _liked.value = emptySet(); _playlists.value = emptyList(); _heard.value = emptySet()
  }

  suspend fun likedTracks(): List<Track> {
    val all = catalog(); return all.filter { it.id in _liked.value }
  }

  suspend fun vote(id: Int): Boolean {
    val r = Api.call("/api/tracks/$id/vote", method = "POST")
    val v = r.optBoolean("voted")
    // The server toggles the vote, so the response decides membership, not the previous local
    // state.
    _liked.value = if (v) _liked.value + id else _liked.value - id
    // Only tracks already indexed are updated; the old vote count is kept if the response lacks
    // votes.
    byId[id]?.let { byId[id] = it.copy(votes = r.optInt("votes", it.votes), voted = v) }
    return v
  }

  /** Лайк или снятие лайка (сервер переключает голос); ошибку показываем тостом. */
  suspend fun toggleLike(ctx: Context, t: Track) {
    // Cancellation is rethrown so a cancelled coroutine stops instead of showing a toast.
    runCatching { vote(t.id) }.onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, it.message, Toast.LENGTH_SHORT).show() }
  }

  suspend fun loadPlaylists(): List<Playlist> {
    val r = Api.call("/api/playlists")
    val arr = r.getJSONArray("playlists")
    val res = (0 until arr.length()).map { arr.getJSONObject(it) }.map { p ->
      val tarr = p.getJSONArray("tracks")
      val tjs = (0 until tarr.length()).map { tarr.getJSONObject(it) }
      // Track order is kept in the id list, and the set holds only ids whose ok flag is true.
      Playlist(p.getInt("id"), p.str("name"), tjs.map { it.getInt("id") },
        tjs.filter { it.optBoolean("ok") }.map { it.getInt("id") }.toSet())
    }
    _playlists.value = res
    return res
  }

  suspend fun createPlaylist(name: String): Int {
    val r = Api.call("/api/playlists", method = "POST", body = Api.json(JSONObject().put("name", name)))
    val id = r.getInt("id")
    // Returns the new id only after the reload, so callers see it in the playlists flow.
    loadPlaylists(); return id
  }
  suspend fun renamePlaylist(id: Int, name: String) {
    Api.call("/api/playlists/$id", method = "PUT", body = Api.json(JSONObject().put("name", name)))
    loadPlaylists()
  }
  suspend fun deletePlaylist(id: Int) { Api.call("/api/playlists/$id", method = "DELETE"); loadPlaylists() }
  suspend fun addTo(pid: Int, tid: Int) {
    Api.call("/api/playlists/$pid/tracks", method = "POST", body = Api.json(JSONObject().put("trackId", tid)))
    loadPlaylists()
  }
  suspend fun removeFrom(pid: Int, tid: Int) {
    Api.call("/api/playlists/$pid/tracks/$tid", method = "DELETE"); loadPlaylists()
  }

  /* ── Мой кабинет ─────────────────────────────────────────────────────────── */

  private fun card(o: JSONObject) = Card(o.optInt("id"), o.str("title"), o.str("author"), abs(o.str("cover")))
  private fun cards(o: JSONObject?, k: String): List<Card> {
    // A null object or an absent key gives an empty list.
    val a = o?.optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).map { card(a.getJSONObject(it)) }
  }

  /** Кабинет слушателя: счётчики, недавнее и непрослушанное. */
  suspend fun listener(): Listener {
    // Without a listener object every counter reads zero.
    val l = Api.call("/api/me").optJSONObject("listener") ?: JSONObject()
    val u = l.optJSONObject("unheard")
    return Listener(
      likes = l.optInt("likes"), playlists = l.optInt("playlists"),
      listened = l.optInt("listened"), completed = l.optInt("completed"),
      recent = cards(l, "recent"),
      unheard = u?.optInt("n") ?: 0, unheardItems = cards(u, "items"))
  }

  /** Сводка недели: статистика пользователя и портала. */
  suspend fun week(): Week {
    val w = Api.call("/api/me/week")
    val me = w.optJSONObject("me") ?: JSONObject()
    val p = w.optJSONObject("portal") ?: JSONObject()
    return Week(
      heard = me.optInt("heard"), completed = me.optInt("completed"), likes = me.optInt("likes"),
      plays = p.optInt("plays"), listeners = p.optInt("listeners"),
      newTracks = p.optInt("new_tracks"), newAuthors = p.optInt("new_authors"),
      top = cards(p, "top"), fresh = cards(p, "fresh"))
  }

  /* ── Упоминания ─────────────────────────────────────────────────────────── */

  /** Упоминания пользователя. */
  suspend fun mentions(): List<Mention> {
    // An absent items array gives no mentions.
    val arr = Api.call("/api/me/mentions").optJSONArray("items") ?: return emptyList()
    return (0 until arr.length()).map { o ->
      val j = arr.getJSONObject(o)
      Mention(j.optInt("id"), j.str("author"), abs(j.str("avatar")), j.str("body"),
        j.optDouble("created_at"), j.optBoolean("unread"))
    }
  }

  /** Отметить упоминания прочитанными; при успехе запомнить время отметки. Ошибки глушатся. */
  val mentionsReadAt = MutableStateFlow(0L)
  suspend fun mentionsSeen() {
    // Any failure leaves mentionsReadAt unchanged.
    runCatching { Api.call("/api/me/mentions/seen", method = "POST") }
      .onSuccess { mentionsReadAt.value = System.currentTimeMillis() }
  }
}
