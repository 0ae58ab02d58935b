/*
 * Renders an up and a down value as bold labels on either side of a rounded track, which is filled
 * by segments sized to each value's share of their sum. The label text comes from vf, and the
 * colors come from paper, ink2 and accent.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a two-part vote bar with its value labels on either side.
@Composable
internal fun VoteBar(up: Double, down: Double) {
    // The floor of 1.0 keeps the divisor nonzero. It also means sums below 1 leave track showing:
    // up 0.2 and down 0.3 give weights 0.2 and 0.3, not 0.4 and 0.6.
    val total = (up + down).coerceAtLeast(1.0)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(vf(up), color = paper, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(34.dp))
        // The track takes all width left between the two fixed 34dp labels, and ink2 shows
        // wherever the segments leave space.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(ink2),
        ) {
            // Compose rejects weights that are not greater than zero, so zero or negative values
            // draw no segment. For example, up 3 and down 1 give a weight of 0.75 here.
            if (up > 0) Box(modifier = Modifier.weight((up / total).toFloat()).height(8.dp).background(accent))
            if (down > 0) Box(modifier = Modifier.weight((down / total).toFloat()).height(8.dp).background(Color(0xFF7CC4FF)))
        }
        // End alignment pushes the down label against the row's right edge.
        Text(vf(down), color = paper, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(34.dp), textAlign = TextAlign.End)
    }
}
