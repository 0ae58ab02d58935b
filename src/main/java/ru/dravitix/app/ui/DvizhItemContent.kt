/*
 * Renders one feed card for the shared radio broadcast from two JSON objects passed in at
 * construction. A produceState keyed on onAir collects radioNowLoop() into the current RadioNow,
 * and the card redraws from that state and from the counts in stats. The cover, title and author
 * navigate through Nav when a track is known. The full-width button at the bottom hands playback
 * to Hub.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.net.RadioNow
import ru.dravitix.app.player.Hub

/** Карточка эфира в ленте: текущий трек, число слушателей и кнопка подключения к радио. */
internal class DvizhItemContent(
    private val onAir: JSONObject,
    private val stats: JSONObject,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // The state starts at null and the collection restarts whenever onAir changes, cancelling
        // the previous loop; until the first emission arrives, tk stays null.
        val np by produceState<RadioNow?>(null, onAir) { radioNowLoop().collect { value = it } }
        val tk = np?.track
        Column(
            Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(accent.copy(alpha = 0.07f))
                .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no track the cover model is null and the click does nothing, since tk?.let
                // skips Nav.song.
                AsyncImage(tk?.cover, null, Modifier.size(48.dp).clip(RoundedCornerShape(9.dp)).background(ink).clickableNoRipple { tk?.let { Nav.song(it.id) } }, contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // This placeholder heading shows while no track has been received yet.
                    if (tk == null) Text("Эфир WAVEBOX", color = paper, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    else {
                        Text("Сейчас в эфире:", color = haze, fontSize = 12.sp)
                        Text(tk.title, Modifier.clickableNoRipple { Nav.song(tk.id) }, color = paper, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // A blank author drops the whole line, so no empty clickable row takes up
                        // space.
                        if (tk.author.isNotBlank())
                            Text(tk.author, Modifier.clickableNoRipple { Nav.author(tk.handle) }, color = paper, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1)
                    }
                    // optInt returns 0 when a key is missing or not numeric, so absent stats count
                    // as zero and hide their phrase below.
                    val listeners = stats.optInt("listeners"); val day = stats.optInt("day")
                    // With listeners 5 and day 0, only the listener phrase remains and nothing is
                    // joined. With both at 0, listOfNotNull is empty, the join gives "" and
                    // ifBlank substitutes the fallback invitation.
                    Text(
                        listOfNotNull(
                            if (listeners > 0) "в эфире $listeners ${plural0(listeners, "слушатель", "слушателя", "слушателей")}" else null,
                            if (day > 0) "за сутки слушали ${plural(day, "человек", "человека", "человек")}" else null,
                        ).joinToString(" · ").ifBlank { "общий эфир · присоединяйтесь" },
                        Modifier.padding(top = 2.dp), color = haze, fontSize = 13.sp)
                }
            }
            // The button calls Hub.playRadio() even when no RadioNow has loaded yet; it does not
            // depend on np.
            Text("📻 Присоединиться", Modifier.padding(top = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(50)).background(accent).clickable { Hub.playRadio() }.padding(vertical = 10.dp),
                color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}
