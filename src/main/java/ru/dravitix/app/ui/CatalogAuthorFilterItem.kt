/*
 * Draws a rounded chip for the author filter stored in auf, labelled with the name in aufName.
 * Both values are MutableState held by the caller, so setting auf to null on tap makes any
 * composable reading that state recompose. The chip does not check whether auf is set; only auf is
 * reset on tap.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Chip showing the active author filter; tapping it clears the filter.
internal class CatalogAuthorFilterItem(private val auf: MutableState<String?>, private val aufName: MutableState<String>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Modifier order matters here: the outer padding is a margin outside the pill and its tap
        // area, clip and background then shape the pill, and the inner padding spaces the label
        // and icon inside it.
        Row(modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp).clip(RoundedCornerShape(50)).background(accent.copy(alpha = 0.18f)).clickableNoRipple { auf.value = null }.padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the close
            // icon stays visible, while a short name keeps its natural width.
            Text("Автор: ${aufName.value}", color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Icon(Icons.Filled.Close, "Снять фильтр по автору", tint = paper, modifier = Modifier.padding(start = 6.dp).size(18.dp))
        }
    }
}
