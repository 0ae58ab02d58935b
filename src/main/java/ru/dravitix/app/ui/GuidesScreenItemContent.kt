/*
 * Renders one guide, read from a JSON object, as a tappable card in a lazy list. Tapping opens an
 * external URL when the guide's "web" flag is set, otherwise it navigates to the in-app guide
 * screen by slug and title. The same flag adds a hint line under the description.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.net.str

internal class GuidesScreenItemContent(private val guide: JSONObject, private val context: Context) {

    /**
     * Modifier order matters: the outer padding acts as a margin, clip runs before background and
     * clickable so both keep the rounded shape, and the 14dp padding after clickable keeps that
     * gap inside the tap area.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Карточка: плитка ink1 с padding 14, внутри
        // заголовок + описание до 3 строк.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 5.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(ink1)
                .clickable {
                    // optBoolean yields false when "web" is absent, so such guides open in-app.
                    if (guide.optBoolean("web")) {
                        openGuideUrl(context, guide.str("url"))
                    } else {
                        Nav.open(Screen.Guide(guide.str("slug"), guide.str("title")))
                    }
                }
                .padding(14.dp),
        ) {
            Text(guide.str("title"), color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 21.sp)
            Text(
                guide.str("desc"),
                color = haze,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            // Uses the same check as the click handler, so the hint matches the action.
            if (guide.optBoolean("web")) {
                Text("откроется на сайте ↗", color = haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
