/*
 * Renders one entry of a changes list as a rounded card, reading every field from a JSON object.
 * The card gets a tinted background when its id equals the focus string. It shows an audience tag
 * chosen from the "who" field, then the title. When the text is not blank, it also shows the body
 * built by newsText, with onLink passed through for link taps.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

import ru.dravitix.app.net.str

class ChangesCardItem(
    private val n: JSONObject,
    private val focus: String,
    private val onLink: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val nid = str(n, "id")
        val highlight = nid == focus
        // Modifier order matters here: the first padding sits outside the clip and acts as spacing
        // between cards, while the last padding sits inside the background and spaces the content
        // from the card edge.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (highlight) accent.copy(alpha = 0.14f) else ink1).padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val who = str(n, "who")
            // Only the exact value "authors" selects the authors tag and its pink colour; any
            // other value, including an empty one, falls back to the everyone tag.
            val ltxt = if (who == "authors") "АВТОРАМ" else "ВСЕМ"
            val lcolor = if (who == "authors") Color(0xFFF0A8CC) else haze2
            Text(ltxt, modifier = Modifier.border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 1.dp), color = lcolor, fontSize = 10.sp, fontFamily = mono, letterSpacing = 1.sp)
            Text(str(n, "title"), modifier = Modifier.padding(top = 6.dp), color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 21.sp)
            val body = str(n, "text")
            // A blank body is skipped entirely, so a title-only card gets no empty text line with
            // its top padding.
            if (body.isNotBlank()) {
                val ann = newsText(body, n, onLink)
                Text(ann, modifier = Modifier.padding(top = 4.dp), color = haze, fontSize = 14.sp, lineHeight = 21.sp)
            }
        }
    }
}
