/*
 * Forwards the track id and comment state unchanged to loadComments.
 */
package ru.dravitix.app.ui

import androidx.compose.runtime.MutableState

/** Комментарии к треку. */
internal suspend fun loadSongComments(id: Int, comments: MutableState<List<Cmt>>) {
  loadComments(id, comments)
}
