/*
 * Loads up to eight similar tracks and pairs each one with its list of reason strings.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track

/** Похожие треки (с причинами схожести). */
internal suspend fun loadSongSimilar(
  id: Int,
  similar: MutableState<List<Pair<Track, List<String>>>>,
) {
  // If the call fails, the previous list is kept.
  runCatching { Api.call("/api/tracks/$id/similar?limit=8") }.onSuccess { d ->
    similar.value = objs(d.optJSONArray("items")).map { s ->
      val w = s.optJSONArray("why")

      // A missing why array gives an empty list; the !! runs only when the length is positive, so
      // w is non-null there.
      Track.from(s) to List(w?.length() ?: 0) { w!!.optString(it) }
    }
  }
}
