/*
 * Shows the lyrics section under a heading, with a card whose tap toggles the show-all flag shared
 * with the caller.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Текст песни — shownLyrics/lyricsAll уровня SongScreen; нажатие переключает lyricsAll. */
class SongLyricsItem(
    private val shownLyrics: String?,
    private val lyricsAll: MutableState<Boolean>,
) {
    @Composable fun LazyItemScope.Content() {
        SectionHead("Текст песни")
        val showAll = lyricsAll.value
        // A tap flips the flag, e.g. false to true, and since showAll is read from it, LyricsCard
        // gets the new value on recomposition.
        LyricsCard(shownLyrics, showAll) { lyricsAll.value = !lyricsAll.value }
    }
}
