/*
 * Shows a modal bottom sheet with everything known about one track: the title, then label and
 * value rows built from the track's fields. Rows whose value comes out blank are dropped, so the
 * sheet lists only what is filled in, and closing it is left to the caller through onDismiss.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.keyRu

/** ⓘ полного плеера: всё, что известно о треке. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoSheet(track: Track?, onDismiss: () -> Unit) {
    // With no track the sheet is not shown at all.
    val t = track ?: return
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ink1) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 28.dp)) {
            Text(t.title, color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            // Duration and createdAt are multiplied by 1000; Date takes milliseconds, so createdAt
            // is read as seconds. A zero duration or date gives an empty value, and the filter
            // below removes that row, while the three counters always show, even as "0".
            listOf(
                "Автор" to t.author,
                "Жанр" to listOf(t.genre, t.subgenre).filter { it.isNotBlank() }.joinToString(" · "),
                "Стиль" to t.styleTags.joinToString(", "),
                "Альбом" to t.album,
                "Темп" to t.tempoLabel,
                "Тональность" to keyRu(t.mkey),
                "Длительность" to if (t.duration > 0) fmtTime((t.duration * 1000).toLong()) else "",
                "Прослушивания" to t.plays.toString(),
                "Дослушали" to t.completions.toString(),
                "Голоса" to t.votes.toString(),
                "Опубликована" to if (t.createdAt > 0) SimpleDateFormat("d.MM.yyyy", Locale.getDefault()).format(Date((t.createdAt * 1000).toLong())) else "",
            ).filter { it.second.isNotBlank() }.forEach { (k, v) ->
                Row(Modifier.padding(vertical = 4.dp)) {
                    Text(k, color = haze2, fontSize = 13.sp, modifier = Modifier.width(120.dp))
                    // The (!) mark goes only after the author, and only for explicit tracks.
                    Text(v + if (k == "Автор" && t.explicit) "  (!)" else "", color = paper, fontSize = 14.sp)
                }
            }
        }
    }
}
