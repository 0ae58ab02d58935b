/*
 * Shows a scrolling page of battles fetched from the API, grouped into the user's own, active,
 * upcoming and finished sections. One effect fills three remembered state values, and each change
 * recomposes the lazy column that reads them. The page keeps a fixed order: header, own battles,
 * active, then the showcase's "open" and "done" arrays. SocialHeader and SocialInfo give every
 * section the same heading and placeholder styling.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library

// Loads the battle showcase, the active battles and, when signed in, the user's own battles,
// warms up the library catalog, and lays everything out in a lazy column.
@Composable
fun BattlesScreen(showIntro: Boolean = false) {
    val me by Session.me.collectAsState()
    val context = LocalContext.current
    // The showcase stays null until its request succeeds, so the "open" and "done" sections simply
    // do not appear before then.
    var showcase by remember { mutableStateOf<JSONObject?>(null) }
    // Null means "not loaded yet" and shows a loading line. An empty list means the server
    // returned no active battles.
    var activeList by remember { mutableStateOf<List<JSONObject>?>(null) }
    var myBattles by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Keyed on the user id, so signing in, out or switching accounts re-runs all requests. Each
    // call is wrapped in runCatching, so a failed request leaves that section's previous value
    // untouched instead of crashing the effect.
    LaunchedEffect(me?.id) {
        runCatching { Api.call("/api/battles/showcase") }
            .onSuccess { showcase = it }
        runCatching { Api.call("/api/battles/active") }
            .onSuccess { activeList = it.optJSONArray("battles").list() }
        if (me != null) {
            runCatching { Api.call("/api/battles/me") }
                .onSuccess { myBattles = it.optJSONArray("battles").list() }
        } else {
            // Clears a previous user's battles after sign-out, because the keyed effect reruns
            // with me null.
            myBattles = emptyList()
        }
        // The result is discarded; only the call itself matters here.
        runCatching { Library.catalog() }
    }

    val listState = rememberToTopList()
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 20.dp),
    ) {
        item { BattlesHeader(showIntro, me, context) }

        // «Ваши баттлы» — только если есть
        val mine = myBattles
        if (mine.isNotEmpty()) {
            item { SocialHeader("Ваши баттлы") }
            // The one-letter prefixes keep keys unique across sections. Battle 7 listed as both
            // mine and active gets keys "m7" and "a7", because LazyColumn rejects duplicate keys.
            items(mine, key = { "m" + it.optInt("id") }) { battle -> BattleCard(battle) }
        }

        val active = activeList
        // Unlike the other sections, this heading is always shown, with a loading or empty
        // placeholder under it.
        item { SocialHeader("Идёт сейчас") }
        when {
            active == null -> item { SocialInfo("Загружаем баттлы…") }
            active.isEmpty() -> item { BattlesEmpty() }
            else -> items(active, key = { "a" + it.optInt("id") }) { battle ->
                BattleCard(battle)
            }
        }

        val open = (showcase?.optJSONArray("open")).list()
        if (open.isNotEmpty()) {
            item { SocialHeader("Скоро") }
            items(open, key = { "o" + it.optInt("id") }) { battle ->
                BattleCard(battle)
            }
        }

        val done = (showcase?.optJSONArray("done")).list()
        if (done.isNotEmpty()) {
            item { SocialHeader("Завершились") }
            items(done, key = { "d" + it.optInt("id") }) { battle ->
                BattleCard(battle)
            }
        }
    }
}

@Composable
private fun BattlesEmpty() = SocialInfo("Сейчас батлов нет — бросьте вызов первым")

// --- подвкладка «Сообщество» ------------------------------------------------

private val NewAccent = accent
private val NewInk = paper
private val NewInk2 = haze

@Composable
private fun SocialHeader(label: String, count: Int? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Weight 1f lets the title column take all free width, pushing the optional count to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("СУНОТЕКА · СООБЩЕСТВО", style = MaterialTheme.typography.labelLarge, color = NewAccent)
            Text(label, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, color = NewInk)
        }
        if (count != null) {
            Text("$count", color = NewInk2, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun SocialInfo(text: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        Text(text, color = NewInk2, style = MaterialTheme.typography.bodyMedium)
    }
}

private data class ChartSpot(val id: Int, val place: Int, val hits: Int)
private data class ChartDay(val date: String, val spots: List<ChartSpot>)
