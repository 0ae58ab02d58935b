/*
 * Draws a row of selectable day-count chips inside a flow row, all bound to one shared integer
 * state: tapping a chip writes its day count into the state, and the chip whose count matches the
 * state is drawn with the accent colour and accent border.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Одна строка вариантов дней. */
@Composable
internal fun FlowRowScope.DaysOptions(daysState: MutableState<Int>) {
    // Zero marks the last option, so a state of 0 selects that chip rather than meaning no choice.
    listOf(1 to "сутки", 3 to "3 дня", 7 to "неделя", 0 to "без срока").forEach { (d, lbl) ->
        val sel = daysState.value == d
        Text(lbl,
            color = if (sel) accent else paper, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(50))
                .border(1.dp, if (sel) accent else Color(0x33FFFFFF), RoundedCornerShape(50))
                .clickable { daysState.value = d }
                .padding(horizontal = 12.dp, vertical = 6.dp))
    }
}
