package ru.dravitix.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Караоке-раскладка: прошедшие строки окрашены цветом акцента, будущие — серые,
 *  активная — крупнее. Автоскролл к текущей строке.
 *  Без таймкодов — равномерная оценка по длительности трека. */
@Composable
fun KaraokeView(k: Kar, position: Long, duration: Long, playing: Boolean, autoScroll: Boolean = true) {
    val listState = rememberLazyListState()
    val t = k.times
    val pos = position / 1000.0
    // Timings are in seconds, so position is converted from ms. The 0.15 s lead switches lines
    // slightly early. cur stays -1 without timings or before the first line.
    val cur = t?.indexOfLast { it <= pos + 0.15 } ?: -1
    // Keeps two earlier lines visible above the active one. maxOf stops the index going negative.
    LaunchedEffect(cur) { if (cur >= 0) listState.animateScrollToItem(maxOf(cur - 2, 0)) }
    // The position/4000 key relaunches the estimate only once per 4 s of playback, not on every
    // position tick.
    LaunchedEffect(t == null, position / 4000) {
        if (t == null && duration > 0) {
            val est = (position.toFloat() / duration * k.lines.size).toInt().coerceIn(0, k.lines.lastIndex)
            listState.animateScrollToItem(est)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 40.dp),
        userScrollEnabled = autoScroll,
    ) {
        val lines = k.lines
        itemsIndexed(lines) { i, line ->
            val accent = MaterialTheme.colorScheme.primary
            val color by animateColorAsState(
                when {
                    t == null -> Color.White
                    i < cur -> accent
                    // When paused, the active line turns white instead of the accent colour.
                    i == cur -> if (playing) accent else Color.White
                    else -> Color.Gray
                },
                label = "lineColor",
            )
            Text(
                line,
                color = color,
                fontSize = if (i == cur) 26.sp else 20.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp),
            )
        }
    }
}
