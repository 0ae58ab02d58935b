/*
 * Draws one karaoke line whose colour, size and weight depend on where its index falls relative to
 * the active index.
 */
package ru.dravitix.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Item body of the karaoke LazyColumn. The active line is drawn larger and bold;
 * with timings present and seeking allowed, a line is clickable.
 */
internal class KaraokeItemContent(
    private val items: List<String>,
    private val active: Int,
    private val seekable: Boolean,
    private val tm: List<Double>?,
) {
/**
 * items[i] must exist, so the lazy list's item count has to match items.size.
 */
@Composable operator fun LazyItemScope.invoke(i: Int) {
    val s = items[i]
    val isActive = i == active
    val isPast = active >= 0 && i < active
    // Colour changes animate between paper, haze2 and haze. The click lambda is remembered per tm
    // and i, so recomposition does not rebuild it.
    Text(
        s,
        color = animateColorAsState(
            when { isActive -> paper; isPast -> haze2; else -> haze }, label = "kc"
        ).value,
        fontSize = (if (isActive) 24 else 20).sp,
        lineHeight = (if (isActive) 31 else 27).sp,
        fontWeight = if (isActive) FontWeight.Bold else FontWeight.SemiBold,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp)
            .then(if (seekable && tm != null) Modifier.clickableNoRipple(remember(tm, i) { { seekToLine(tm, i) } }) else Modifier),
    )
}
}
