/*
 * Fetches a track's review endpoint and copies three optional JSON blocks from the response into
 * Compose state.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.dravitix.app.net.Api

/** Блоки review, rank и view трека; ошибки запроса игнорируются. */
internal suspend fun loadSongInfo(
  id: Int,
  review: MutableState<JSONObject?>,
  rank: MutableState<JSONObject?>,
  view: MutableState<JSONObject?>,
) {
  // A failed call leaves all three states untouched, so values from an earlier load stay in place.
  runCatching { Api.call("/api/tracks/$id/review") }.onSuccess { r ->
    review.value = r.optJSONObject("review")
    // A missing or non-object key yields null, which clears that block.
    rank.value = r.optJSONObject("rank")
    view.value = r.optJSONObject("view")
  }
}
