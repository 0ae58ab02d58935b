/*
 * Renders a lazy-list item with two equal-width rounded buttons, «Слушать» and «Сканер». A click
 * on either button launches topListPlay in the given coroutine scope with the same rows and queue.
 * The two buttons differ only in the boolean flag they pass. The class keeps no state of its own:
 * scope, rows and queue come from the caller and are read when the button is clicked.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Кнопки «Слушать» / «Сканер».
class TopListActionsItem(
    val scope: CoroutineScope,
    val rows: List<TopRow>,
    val queue: String,
) {
    @Composable
    fun LazyItemScope.Render() {
        // Both children use weight(1f), so they split the width left after the 16dp side padding
        // and the 8dp gap. For example, a 360dp row leaves 360 − 32 − 8 = 320dp, so each button is
        // 160dp wide.
        Row(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Второй аргумент topListPlay: false — «Слушать», true — «Сканер».
            Row(Modifier.weight(1f).clip(RoundedCornerShape(26.dp)).background(ink1)
                .clickable { scope.launch { topListPlay(rows, false, queue) } }
                .padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the text label beside it names the
                // action.
                Icon(Icons.Filled.PlayArrow, null, tint = accent, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp)); Text("Слушать", color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // The modifier order matters. Clip comes before background and clickable, so the fill
            // and the ripple follow the rounded shape. Padding comes last, so the padded area is
            // part of the tap target.
            Row(Modifier.weight(1f).clip(RoundedCornerShape(26.dp)).background(ink1)
                .clickable { scope.launch { topListPlay(rows, true, queue) } }
                .padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Radar, null, tint = accent, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp)); Text("Сканер", color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
