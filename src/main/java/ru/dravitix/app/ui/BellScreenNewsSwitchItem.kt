/*
 * Draws a labelled switch row that edits the newsOff flag of the shared BellState. The switch
 * shows the inverse of newsOff. Each toggle first changes Bell's local state in the click handler
 * and then saves the matching news_off value in a coroutine on the given scope.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Переключатель «Показывать новости» (инверсный). */
class BellScreenNewsSwitchItem(private val scope: CoroutineScope, private val state: State<BellState>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Переключатель показа новостей (инверсный: newsOff) — сохраняется через Bell.put(news_off)
        Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all width left over, which keeps the switch pushed to the
            // row's end.
            Text("Показывать новости портала на колокольчике", fontSize = 14.sp, color = haze, modifier = Modifier.weight(1f))
            // Switching on (v = true) stores newsOff = false and sends news_off as null, while
            // switching off stores true and sends "1"; put runs later in scope, after the local
            // update.
            Switch(checked = !state.value.newsOff, onCheckedChange = { v ->
                Bell.update { it.copy(newsOff = !v) }; scope.launch { Bell.put("news_off" to (if (v) null else "1")) }
            }, colors = SwitchDefaults.colors(checkedTrackColor = accent))
        }
    }
}
