package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Элемент списка SongScreen с блоком TrivBlock трека. */
class SongRateItem(private val id: Int) {
    /**
     * TrivBlock gets only the track id from this item.
     */
    @Composable fun LazyItemScope.Content() {
        TrivBlock(id)
    }
}
