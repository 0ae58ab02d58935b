/*
 * Renders the home screen's portal-stats block as a section header over a column of tappable stat
 * tiles built from one JSON object. Each tile's tap switches the shared currentTab value, opens a
 * screen through Nav, or starts radio through Hub.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import ru.dravitix.app.player.Hub

/**
 * Инфо-блок главной: цифры портала и быстрые переходы.
 */
@Composable
internal fun LazyItemScope.MeloHomeInfoItem(info: JSONObject) {
        // A missing "tracks" key yields 0.
        val tracks = info.optInt("tracks")
        // A missing duration defaults to 0.0, which selects the " в каталоге" suffix in place of
        // the duration text.
        val dur = info.optDouble("duration", 0.0)
        Section("На портале")
    Column(
        Modifier.padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
    ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // substringAfter(' ') keeps only the plural label's text after its first space,
                // and the tile's value already shows the count.
                Stat(Modifier.weight(1f), tracks.toString(), plural(tracks, "трек", "трека", "треков").substringAfter(' ') + if (dur > 0) " · ${humanDur(dur)} музыки" else " в каталоге") { currentTab.value = 1 }
                Stat(Modifier.weight(1f), "${info.optInt("authors")}", plural(info.optInt("authors"), "автор", "автора", "авторов").substringAfter(' ')) { Nav.open(Screen.Authors) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Stat(Modifier.weight(1f), "${info.optInt("votes_week")}", plural(info.optInt("votes_week"), "голос", "голоса", "голосов").substringAfter(' ') + " за неделю") { currentTab.value = 6 }
                // Starts radio playback and switches to tab 0.
                Stat(Modifier.weight(1f), "24/7", "радио без пауз") { Hub.playRadio(); currentTab.value = 0 }
            }
            Stat(Modifier.fillMaxWidth(), "📊", "Аудитория: кто слушает Сунотеку →") { Nav.open(Screen.Audience) }
        }
    
}
