/*
 * Renders one row of a chat search result list for the message at a given index in the supplied
 * list. Tapping the row clears focus, hides the soft keyboard if there is one, and then passes the
 * message to onPick. The row shows the author, a day and time label, an optional track caption for
 * reports, and a body snippet built from the search terms in found.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.chat.ChatFound
import ru.dravitix.app.chat.Msg

internal class SearchItemContent(
    private val items: List<Msg>,
    private val fm: FocusManager,
    private val kb: SoftwareKeyboardController?,
    private val onPick: (Msg) -> Unit,
    private val found: ChatFound,
) {

    /**
     * Meant to be called from a lazy list's item block; index must be a valid position in items,
     * or the lookup below throws.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val m = items[index]
        // Dismisses the keyboard and hands the picked message back
        val open: () -> Unit = remember(fm, kb, onPick, m) {
            {
                // The lambda is remembered with fm, kb, onPick and m as keys, so it is rebuilt
                // only when one of them changes; when kb is null only focus is cleared before
                // onPick runs.
                fm.clearFocus()
                kb?.hide()
                onPick(m)
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = open)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the author the leftover width and ellipsizes it, so the
                // timestamp beside it keeps its space.
                Text(
                    m.author,
                    color = nickColor(m.uid),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text("${dayLabel(m.day)}, ${hhmm(m.at)}", color = haze2, fontSize = 12.sp)
            }
            // The caption appears only when kind is exactly "report" and a track is attached.
            if (m.kind == "report" && m.track != null) {
                Text(
                    "💬 комментарий к песне «${m.track.title}»",
                    color = haze2,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A non-blank body gets a snippet from findSnip; a blank body shows the image label if
            // there is an image, otherwise empty text.
            Text(
                if (m.body.isNotBlank()) findSnip(m.body, found.terms) else AnnotatedString(if (m.image != null) "🖼 Картинка" else ""),
                color = haze,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
