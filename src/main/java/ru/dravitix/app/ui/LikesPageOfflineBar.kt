package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.dravitix.app.net.Track

// Панель оффлайна «Мне нравится».
@Composable
internal fun LazyItemScope.LikesPageOfflineBar(list: List<Track>) = OfflineBar(list)
