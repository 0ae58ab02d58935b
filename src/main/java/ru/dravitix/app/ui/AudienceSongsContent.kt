/*
 * Renders a ranked list of songs from the "songs" array of the given JSON object, under a heading
 * and a subheading. Each row opens the song by its "id" when tapped, while the handle line opens
 * the author instead.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.net.str

// Top songs by listeners: rank, title/handle, stats.
internal class AudienceSongsContent(private val d: JSONObject) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        H2("Песни, которые услышало больше всего людей")
        Sub("Считаются разные слушатели: часы может набрать и один преданный поклонник.")
        for ((i, o) in objs(d.optJSONArray("songs")).withIndex()) {
            // The rank is the 1-based position in the array, so the order comes from the data and
            // is never sorted here.
            val rank = i + 1
            // An element that is not a JSONObject makes this cast throw.
            val s = o as JSONObject
            Row(Modifier.fillMaxWidth()
                .clickable { Nav.song(s.optInt("id")) }
                .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The fixed width keeps titles aligned whether the rank has one digit or two.
                Text(rank.toString(), Modifier.width(26.dp), color = haze2, fontSize = 13.sp, fontFamily = mono)
                // Weight 1 takes the leftover width, which pushes the stats column to the right
                // edge.
                Column(Modifier.weight(1f)) {
                    Text(str(s, "title"), color = paper, fontSize = 15.sp, maxLines = 1)
                    Text("@" + str(s, "handle"), color = haze2, fontSize = 12.sp, maxLines = 1,
                        modifier = Modifier.clickableNoRipple { Nav.author(str(s, "handle")) })
                }
                Column(horizontalAlignment = Alignment.End) {
                    // optInt gives 0 when "listeners" is absent.
                    Text(s.optInt("listeners").toString() + " слуш.", color = paper, fontSize = 13.sp, fontFamily = mono)
                    // optDouble gives NaN when "hours" is absent.
                    Text(n1(s.optDouble("hours")) + " ч", color = haze2, fontSize = 12.sp, fontFamily = mono)
                }
            }
        }
    }
}
