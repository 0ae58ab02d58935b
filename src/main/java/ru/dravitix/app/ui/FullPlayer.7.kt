package ru.dravitix.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.net.Track

@Composable
private fun TitleBlock(track: Track?) {
    Text(
        track?.title ?: "", color = paper, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = unbounded, textAlign = TextAlign.Center, lineHeight = 26.sp,
        maxLines = 2, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 30.dp)
    )
    Text(
        track?.author ?: "", color = paper.copy(alpha = 0.6f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
}

// Shows the lyric lines around the one being sung; the current line is picked by its
// timestamps when present, otherwise by the share of the track already played.
@Composable
private fun SingLines(lyr: Kar, posMs: Long, durMs: Long) {
    val idx = lyr.times.let { t ->
        if (t != null) ((t.indexOfLast { it <= posMs / 1000.0 + 0.15 }).coerceAtLeast(0))
        else if (durMs > 0) ((posMs.toFloat() / durMs * lyr.lines.size).toInt().coerceIn(0, lyr.lines.lastIndex)) else 0
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Up to two lines before the current one and three after; positions past either end are
        // skipped.
        for (off in -2..3) {
            val i = idx + off
            if (i !in 0..lyr.lines.lastIndex) continue
            val col by animateColorAsState(
                when {
                    off == 0 -> paper
                    off == -1 -> paper.copy(alpha = .38f)
                    off == 1 -> paper.copy(alpha = .5f)
                    off == 2 -> paper.copy(alpha = .32f)
                    else -> paper.copy(alpha = .16f)
                }, label = "sl"
            )
            Text(
                lyr.lines[i], color = col,
                fontSize = if (off == 0) 22.sp else 19.sp,
                fontWeight = if (off == 0) FontWeight.Bold else FontWeight.SemiBold,
                textAlign = TextAlign.Center, lineHeight = if (off == 0) 28.sp else 24.sp,
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }
    }
}
