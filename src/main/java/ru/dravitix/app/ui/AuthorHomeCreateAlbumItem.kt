/*
 * Draws a full-width dark rounded banner as a lazy list item, asking the author to collect songs
 * into an album. Its pill button sets the shared createAlb state to true.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// авторский кабинет
internal class AuthorHomeCreateAlbumItem(private val createAlb: MutableState<Boolean>) {
  /**
   * As an extension on LazyItemScope, it can only be called inside a lazy list item.
   */
  @Composable fun LazyItemScope.Content() {
    // This padding comes before clip and background, so it leaves a margin outside the card; the
    // later 12.dp pads inside it.
    Row(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
      .fillMaxWidth()
      .clip(RoundedCornerShape(14.dp)).background(ink1)
      .padding(12.dp),
      verticalAlignment = Alignment.CenterVertically) {
      // weight(1f) gives the label the leftover width, which pushes the pill to the right edge.
      Text("Соберите песни в альбом", color = paper, fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
      // The click only writes true; nothing here resets the flag.
      PillAction("Создать альбом", true) { createAlb.value = true }
    }
  }
}
