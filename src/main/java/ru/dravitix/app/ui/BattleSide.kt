/*
 * Renders one side of a battle as a cover, title and author row, and checks from a battle JSON
 * whether the current user may accept a pending challenge. Side reads its fields through str and
 * abs and keeps the cover at the outer edge, so a normal and a mirrored Side form left and right
 * columns. vf turns a number into whole units plus an optional half sign.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject
import ru.dravitix.app.net.abs
import ru.dravitix.app.net.str

// Вызов ждёт моего решения: status == pending и me.can_accept.
fun yourMove(json: JSONObject): Boolean {
    // Any status other than exactly "pending" returns false, whatever the me flags say.
    if (str(json, "status") != "pending") return false
    // A missing or non-object "me" also returns false, as does an absent can_accept.
    val me = json.optJSONObject("me") ?: return false
    return me.optBoolean("can_accept", false)
}

@Composable
internal fun Side(json: JSONObject?, champion: Boolean, modifier: Modifier, mirrored: Boolean = false) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (mirrored) Arrangement.End else Arrangement.Start) {
        // With no contender yet, a placeholder is shown and the return leaves Side at once, so no
        // cover or text is built.
        if (json == null) {
            Text("ждём соперника", color = haze2, fontSize = 13.sp)
            return
        }
        if (!mirrored) {   // левая колонка: обложка у внешнего (левого) края
            AsyncImage(model = abs(str(json, "cover")), contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(ink2),
                contentScale = ContentScale.Crop)
            Spacer(Modifier.width(8.dp))
        }
        // fill = false lets the text column take only the width it needs while still letting long
        // titles shrink beside the fixed 44dp cover.
        Column(modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (mirrored) Alignment.End else Alignment.Start) {
            // The trophy prefix marks the champion, and "(!)" is appended when explicit is true.
            Text((if (champion) "🏆 " else "") + str(json, "title") + (if (json.optBoolean("explicit", false)) "  (!)" else ""),
                color = paper, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
                textAlign = if (mirrored) TextAlign.End else TextAlign.Start)
            Text(str(json, "author"), color = haze, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                textAlign = if (mirrored) TextAlign.End else TextAlign.Start)
        }
        if (mirrored) {    // правая колонка: обложка у внешнего (правого) края
            Spacer(Modifier.width(8.dp))
            AsyncImage(model = abs(str(json, "cover")), contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(ink2),
                contentScale = ContentScale.Crop)
        }
    }
}

internal fun vf(x: Double): String {
    val i = x.toInt()
    // The integer part truncates toward zero, and any remainder of 0.25 or more shows as ½: 2.5
    // gives "2½", 0.5 gives "½" since a zero integer part is dropped, and 3.2 gives "3".
    return if (x - i >= 0.25) (if (i > 0) "$i" else "") + "½" else "$i"
}
