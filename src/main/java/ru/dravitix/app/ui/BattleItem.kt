/*
 * Renders one battle comment row from the JSON entry at index in items: author avatar, name, which
 * track the comment backs, the body text and vote counts.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

@Composable
fun battleItem(trackA: JSONObject?, otherTrack: JSONObject?, scope: LazyItemScope, index: Int, items: List<JSONObject>) {
    val position = index
    // The index must lie within items, or the list lookup throws.
    val entry = items[position]
    val side = str(entry, "side")
    // Side "a" takes trackA's title and any other side takes otherTrack's; a null track falls back
    // to an empty title.
    val title = (if (side == "a") trackA else otherTrack)?.let({ track ->
        str(track, "title")
    }) ?: ""
    // For example, side "b" with an otherTrack titled Rain yields за «Rain», while side "both"
    // ignores the title entirely.
    val sideLabel = if (side == "both") "за обе" else "за «$title»"
    Row(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The avatar is cropped into a 34 dp circle, with ink2 showing behind it.
        AsyncImage(
            model = abs(str(entry, "avatar")),
            contentDescription = null,
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(ink2),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Text(
                str(entry, "name"),
                color = paper,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // The label colour follows the same split: accent for "a", one fixed colour for "both"
            // and another for every other side; long labels stay on one ellipsized line.
            Text(
                sideLabel,
                color = if (side == "a") accent else if (side == "both") Color(4294828103L) else Color(
                    4286366975L
                ),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                str(entry, "body"),
                color = paper,
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
            // optInt yields 0 for missing counts, so absent votes show as zeros.
            Text(
                "👍 ${entry.optInt("likes")}   👎 ${entry.optInt("dislikes")}",
                modifier = Modifier.padding(top = 4.dp),
                color = haze2,
                fontSize = 12.sp
            )
        }
    }
}
