package ru.dravitix.app.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.MutableStateFlow

/** Текущий список, который можно прокрутить наверх; null — списка нет. */
object ToTop { val list = MutableStateFlow<LazyListState?>(null) }
