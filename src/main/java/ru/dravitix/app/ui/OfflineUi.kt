/*
 * Compose UI for offline copies of tracks. saveOffline starts a save on the long-lived
 * offlineScope and turns the count that Offline.save returns into a toast. OfflineBar shows save
 * progress and a two-tap removal for one list, and OfflineScreen lists everything saved, with
 * play, shuffle and remove-all actions. Both composables collect Offline and Hub flows as
 * lifecycle-aware state, so each store change recomposes their counts, labels and highlights.
 * Removal in both places needs two taps: the first only arms a flag, and the second launches
 * Offline.remove on offlineScope.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.fmtBytes
import ru.dravitix.app.player.Hub
import ru.dravitix.app.player.Source

/**
 * Scope that outlives screens. Offline saves and removals run here, not in
 * rememberCoroutineScope: a scope tied to a composition is cancelled as soon as the screen
 * leaves it, which would abort the work half-way.
 */
val offlineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** Saves tracks for offline playback and reports the outcome in the user's terms. */
fun saveOffline(ctx: Context, scope: kotlinx.coroutines.CoroutineScope, ts: List<Track>) {
    // The toast may show after the requesting screen is gone; applicationContext outlives every activity.
    val app = ctx.applicationContext
    // runCatching turns any exception from Offline.save into the failure branch, so it shows the
    // no-connection toast instead of ending the coroutine with an error.
    offlineScope.launch {
        runCatching { Offline.save(ts) }.fold(
            onSuccess = { byAuthor ->
                val saved = ts.size - byAuthor // сколько реально сохранилось
                val msg = when {
                    // The result counts the tracks that could not be saved. With 5 tracks and a
                    // result of 2, saved is 3 and the third branch runs. A result of 0 takes this
                    // branch, with a shorter message for a single track, and a result equal to the
                    // list size takes the second branch.
                    byAuthor == 0 -> if (ts.size == 1) "Сохранено — играет без интернета"
                                     else "Сохранено офлайн: " + plural(saved, "песня", "песни", "песен")
                    saved == 0    -> "Не сохранить: у песни нет файла или автор не разрешил офлайн"
                    else          -> "Сохранено " + plural(saved, "песня", "песни", "песен") +
                                     ", $byAuthor — нельзя (нет файла или автор против)"
                }
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
            },
            onFailure = { Toast.makeText(app, "Нет связи — попробуйте позже", Toast.LENGTH_LONG).show() },
        )
    }
}


/**
 * Offline save/remove bar for a list of tracks.
 */
@Composable
fun OfflineBar(ts: List<Track>) {
    // With nothing to save or remove, no bar is drawn, and no flows are collected.
    if (ts.isEmpty()) return
    val saved by Offline.saved.collectAsStateWithLifecycle()
    // loading behaves as a map from track id to fractional progress: membership is tested with in,
    // and its values feed the progress bar.
    val loading by Offline.loading.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmRemove by remember { mutableStateOf(false) }
    // Both counts are recomputed on each recomposition from the current saved and loading state,
    // so they follow background saves without extra state.
    val savedCount = ts.count { it.id in saved }
    val progress = ts.count { it.id in loading }
    val allSaved = savedCount == ts.size
    // While a save is running the bar is not clickable.
    val partial = progress > 0
    Column(Modifier
        .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(ink1)
        .clickable(enabled = !partial) {
            // If any track is unsaved, the whole list goes to saveOffline. When the list is fully
            // saved, the first tap only arms confirmRemove, and the second removes every id of
            // this list.
            if (savedCount < ts.size) saveOffline(ctx, scope, ts)
            // Arm first, then delete: a stray tap must not wipe the list.
            else if (!confirmRemove) confirmRemove = true
            else {
                confirmRemove = false
                offlineScope.launch { Offline.remove(ts.map { it.id }) }
            }
        }
        .padding(horizontal = 14.dp, vertical = 10.dp)) {
        val label = when {
            // The count treats the track in progress as the next one after those already saved, so
            // 1 saved of 4 reads "Сохраняю… 2 из 4".
            partial -> "Сохраняю… ${savedCount + 1} из ${ts.size}"
            // The armed prompt appears only when everything is saved; confirmRemove alone does not
            // change the label.
            allSaved && confirmRemove -> "Нажмите ещё раз — убрать эти песни из офлайна"
            allSaved -> "✓ Всё здесь сохранено офлайн · убрать"
            else -> "⬇ Сохранить офлайн · ${plural(ts.size - savedCount, "песня", "песни", "песен")} · ≈${fmtBytes(Offline.estimate(ts))}"
        }
        // Dimmed once everything is saved; bright again while the removal is armed.
        Text(label, color = if (allSaved && !confirmRemove) haze else paper,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The fraction adds the first in-flight progress value to the saved count. With 1 of 4
        // saved and the running item at 0.5, it shows (1 + 0.5) / 4 = 0.375.
        if (progress > 0) LinearProgressIndicator(
            progress = { (savedCount + (loading.values.firstOrNull() ?: 0f)) / ts.size },
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp), color = accent, trackColor = ink2)
    }
}

@Composable
fun OfflineScreen() {
    val saved by Offline.saved.collectAsStateWithLifecycle()
    // Hub state is read only to highlight the row of the playing track.
    val hub by Hub.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    val list = remember(saved) { Offline.list() }   // re-read only when the saved set changes
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ink)
    ) {
        TopBar("Офлайн")
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp)) {
            item {
                Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 10.dp)) {
                    // The header shows the count and the size from Offline.totalBytes, or an
                    // empty-state line when nothing is saved.
                    Text(
                        if (list.isEmpty()) "Здесь пока пусто"
                        else "${plural(list.size, "песня", "песни", "песен")} · ${fmtBytes(Offline.totalBytes)}",
                        color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    // How to save, and when a saved copy disappears.
                    Text(
                        "Сохранённые песни играют без интернета. Сохранить: ⋮ у песни →" +
                            " «Сохранить офлайн» или плашка над «Мне нравится» и плейлистом." +
                            " Если автор снимет песню или запретит офлайн, копия сотрётся при" +
                            " следующем запуске с сетью.",
                        color = haze2, fontSize = 13.sp
                    )
                }
            }
            if (list.isNotEmpty()) {
                item {
                    Row(
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Callbacks are remembered per list, so they change only when a new saved
                        // set makes the list be read again.
                        val play = remember(list) { { Hub.playQueue("Офлайн", list, 0) } }
                        Chip("▶ Слушать", active = false, onClick = play)
                        // list.shuffled() runs inside the lambda, so each tap builds a new random
                        // order.
                        val shuffle = remember(list) { { Hub.playQueue("Офлайн", list.shuffled(), 0) } }
                        Chip("Вперемешку", active = false, onClick = shuffle)
                        // confirm is remembered composition state, so this lambda, though
                        // remembered only per list, reads and sets its current value.
                        val removeAll = remember<() -> Unit>(list) {
                            {
                                if (!confirm) confirm = true
                                else {
                                    confirm = false
                                    // Application scope, not rememberCoroutineScope: that one is
                                    // cancelled as soon as the list leaves the screen, which the
                                    // removal itself causes.
                                    offlineScope.launch { Offline.remove(list.map { it.id }) }
                                }
                            }
                        }
                        // The chip is drawn active while removal is armed, which marks that the
                        // next tap deletes.
                        Chip(if (confirm) "Точно удалить всё?" else "Удалить всё", active = confirm, onClick = removeAll)
                    }
                }
            }
            // Rows are keyed by track id, so they keep their identity when removals shift indices.
            // Tapping a row plays the whole offline list from that index. A row is highlighted
            // only when it is the current track and playback is not from Source.Radio.
            itemsIndexed(list, key = { _, it -> it.id }) { idx, t ->
                TrackRow(
                    t, null, highlighted = hub.track?.id == t.id && hub.source !is Source.Radio,
                    onClick = remember(list, idx) { { Hub.playQueue("Офлайн", list, idx) } })
            }
        }
    }
}
