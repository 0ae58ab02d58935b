package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.dravitix.app.net.MyTrack

// авторский кабинет
internal class AuthorHomeItemContent(private val items: List<MyTrack>) {
  @Composable private fun LazyItemScope.Content(index: Int) {
    val track = items[index]
    // Keyed on track, so the click action is rebuilt only when this position shows another track.
    val onClick = remember(track) { AuthorHomeTrackAction(track) }
    MyTrackRow(track, onClick)
  }
}
