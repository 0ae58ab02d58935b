/*
 * Renders one pill-shaped chip of a filter row, where the chip at index 0 stands for having no
 * selection.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.ChipItem(items: List<String>, selected: String?, onPick: (String?) -> Unit, i: Int) {
    val v = items[i]
    // Chip 0 is lit when it is the selected value and also when nothing is selected. With items
    // ["All","Rock"] and selected null, the first chip is active.
    val active = v == selected || (selected == null && i == 0)
    // Tapping chip 0 reports null and any other chip reports its label. The remembered lambda is
    // rebuilt only when onPick, i or v change.
    Text(
        v,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (active) accent else ink2)
            .clickableNoRipple(remember(onPick, i, v) {
                { onPick(if (i == 0) null else v) }
            })
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = paper, fontSize = 13.sp
    )
}
