/*
 * Runs battle actions and lays out a battle's list rows. battleScreenAct launches a suspend
 * action. Only after that action succeeds does it show the optional toast, reload the battle
 * through loadBattle into the shared data and error states, and refresh the session. battleItems
 * turns a battle JSON object and its entries into Compose list items that depend on the battle's
 * status.
 */
package ru.dravitix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Me
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.str

private fun readData(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A failed request sets error to the exception message but leaves data holding the last loaded
 * battle.
 */
private suspend fun loadBattle(id: Int, data: MutableState<JSONObject?>, error: MutableState<String?>) {
    runCatching {
        Api.call("/api/battles/$id")
    }.onSuccess {
        data.value = it
    }.onFailure {
        error.value = it.message
    }
}

internal fun battleScreenAct(
    scope: CoroutineScope,
    context: Context,
    id: Int,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>,
    toast: String? = null,
    block: suspend () -> Unit
): Job = scope.launch {
    // Any exception from block ends here with a long toast of its message, and the reload is
    // skipped; a failing Session.refresh is caught separately and never reaches this toast.
    runCatching {
        block()
    }.onSuccess {
        if (toast != null) Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
        loadBattle(id, data, error)
        runCatching { Session.refresh() }
    }.onFailure {
        Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
    }
}

private fun LazyListScope.battleItems(
    battle: JSONObject?,
    opponent: JSONObject?,
    mine: JSONObject?,
    entries: List<JSONObject>,
    challenger: JSONObject?,
    scope: CoroutineScope,
    context: Context,
    id: Int,
    challengerTracks: List<JSONObject>,
    opponentTracks: List<JSONObject>,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>,
    me: State<Me?>,
    input: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // battle must be non-null here; the !! throws otherwise.
    if (battle!!.str("note").isNotBlank()) {
        item { Text(battle.str("note")) }
    }
    item {
        Text("${challenger?.str("name").orEmpty()} — ${opponent?.str("name").orEmpty()}")
    }
    if (battle.str("cmp").isNotBlank()) {
        item { Text(battle.str("cmp")) }
    }
    item { Text(battle.str("status")) }
    // Only "active" and "done" count as live, so a battle in any other status shows no vote
    // heading, prompt or empty-votes line.
    val live = battle.str("status") in setOf("active", "done")
    if (live) {
        item { Text("Голоса") }
    }
    if (live) {
        if (mine != null && (mine.str("vote").isNotBlank() || mine.optBoolean("participant"))) {
            item { Text(mine.str("vote")) }
        } else if (me.value != null && battle.str("status") == "active") {
            item { Text("Выберите трек, чтобы проголосовать") }
        }
    }
    if (live && entries.isEmpty()) {
        item { Text("Пока нет голосов") }
    }
    // Rows are keyed by the entry's "id", read as 0 when absent, so ids must be unique for the
    // lazy list.
    items(entries, key = { it.optInt("id") }) { entry ->
        Text(entry.str("name"))
    }
}
