/*
 * Builds and sends a battle challenge, either an open call or a direct challenge to one author's
 * song. BattleNewScreen loads the form payload once. It loads the chosen author's songs each time
 * the target changes, and rival suggestions whenever the direct path has an own song picked. These
 * three effects write shared state that the layout reads back. Picker and Choice draw the
 * selectable rows. Sending posts the chosen ids and then moves through the Nav helpers according
 * to the reply. battleTarget decides from a Track which variant of this screen to open.
 */
package ru.dravitix.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.str

// Screen for challenging to a battle: an open call to all authors, or a direct challenge to one author's song.

/** ⚔️ on a song: signed in, one's own song is put up for a challenge, another's song is challenged. */
fun battleTarget(t: Track): Screen? {
    // With nobody signed in there is no caller identity to compare against, so no screen is
    // opened.
    val me = Session.me.value ?: return null
    // The owner check picks the mode: for user 5 tapping track 9 of user 12 the result is
    // BattleNew(vs = 12, t = 9); tapping their own track 9 gives BattleNew(my = 9).
    return if (t.userId == me.id) Screen.BattleNew(my = t.id) else Screen.BattleNew(vs = t.userId, t = t.id)
}

/** The battles tab (TABS index). */
val Nav.T_BATTLES get() = 7
/** Back to a tab, with the stack cleared. */
fun Nav.main(tab: Int) { clear(); currentTab.value = tab }
/** The battle in place of the screen on top (the sent challenge form). */
fun Nav.openBattle(id: Int) { back(); open(Screen.Battle(id)) }

// Either the chosen song with a link to pick another, or the full list of songs to choose from.
@Composable
private fun Picker(list: List<JSONObject>, selectedId: Int?, picking: Boolean, onOpen: () -> Unit, onPick: (Int) -> Unit) {
    // cur stays null when selectedId is null or not in list, which forces the full list even if
    // picking is false.
    val cur = list.firstOrNull { selectedId != null && it.optInt("id") == selectedId }
    // Collapsed mode shows only the chosen row, and tapping that row or the link calls onOpen so
    // the caller can expand it again.
    if (cur != null && !picking) {
        Choice(true, str(cur, "title"), str(cur, "genre"), onOpen)
        Text("Выбрать другую песню", modifier = Modifier.padding(top = 2.dp, bottom = 6.dp).clickable(onClick = onOpen).padding(vertical = 6.dp), color = accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    } else {
        // Selection is matched by id, and a tap hands the id to onPick; the callers store it and
        // collapse the list.
        for (t in list) { val tid = t.optInt("id"); Choice(selectedId != null && selectedId == tid, str(t, "title"), str(t, "genre")) { onPick(tid) } }
    }
}

/**
 * Keeps all form state in remembered variables, lets three LaunchedEffects fill it from the
 * server, and draws from whatever they have loaded so far.
 */
@Composable
fun BattleNewScreen(vs: Int? = null, wantedOppTrackId: Int? = null, myTrackId: Int? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var form by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var kind by remember { mutableStateOf("open") }       // "open" | "direct"
    var mine by remember { mutableStateOf(myTrackId) }    // my song, possibly preselected by the caller
    // Author object taken from the form's authors array; each change restarts the tracks effect
    // below.
    var target by remember { mutableStateOf<JSONObject?>(null) }
    // Null means the songs are still loading; an empty list means the load failed or the author
    // has no songs.
    var targetTracks by remember { mutableStateOf<List<JSONObject>?>(null) }
    // Id sent as opponent_track_id on the direct path.
    var targetTrack by remember { mutableStateOf<Int?>(null) }
    var wantOpp by remember { mutableStateOf(wantedOppTrackId) }  // opponent song to preselect once the author's songs are loaded
    var message by remember { mutableStateOf("") }
    // Disables the button while the request runs; only the failure branches reset it, because
    // success navigates away.
    var submitting by remember { mutableStateOf(false) }
    // Whether the full song list is shown instead of the collapsed selection.
    var pickMine by remember { mutableStateOf(myTrackId == null) }
    // The opponent list starts collapsed only when the caller passed a wanted opponent song.
    var pickOpp by remember { mutableStateOf(wantedOppTrackId == null) }
    // Suggested rivals for my song on the direct path.
    var rivals by remember { mutableStateOf(listOf<JSONObject>()) }

    // Keyed on Unit, so it runs once per entry into the screen. On failure form stays null and err
    // keeps the error text on screen.
    LaunchedEffect(Unit) {
        runCatching { Api.call("/api/battles/form") }
            .onSuccess { f ->
                form = f
                // With vs given, open the direct path with that author already selected.
                if (vs != null) {
                    // If vs is not among the listed authors, the screen quietly stays on the open
                    // path.
                    val a = objs(f.optJSONArray("authors")).firstOrNull { it.optInt("uid") == vs }
                    if (a != null) { kind = "direct"; target = a }
                }
            }
            .onFailure { err = it.message }
    }
    // Opposing author's tracks, loaded on demand for the direct path.
    LaunchedEffect(target) {
        // Clearing first shows the spinner and drops the previous author's song, so a stale id
        // cannot go out with a new author.
        targetTracks = null; targetTrack = null
        val t = target ?: return@LaunchedEffect
        runCatching { Api.call("/api/battles/author/${t.optInt("uid")}/tracks") }
            .onSuccess {
                val tr = objs(it.optJSONArray("tracks"))
                // Preselect the wanted opponent song if this author has it.
                targetTrack = wantOpp?.takeIf { w -> tr.any { x -> x.optInt("id") == w } }
                if (targetTrack != null) pickOpp = false
                // Assigned last, so the picker appears with the preselection already in place.
                targetTracks = tr
            }
            .onFailure { targetTracks = emptyList() }
    }
    // Keyed on both values: switching to open, or having no own song, empties the suggestions, and
    // any request error also yields an empty list.
    LaunchedEffect(mine, kind) {
        rivals = if (kind == "direct" && mine != null)
            runCatching { objs(Api.call("/api/battles/rivals?track=$mine").optJSONArray("rivals")) }.getOrElse { emptyList() }
        else emptyList()
    }

    Column(Modifier.fillMaxSize().background(ink), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar("Бросить вызов")
        // Local copy of the state so the null check smart-casts.
        val f = form
        if (f == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (err != null) Text(err ?: "", color = haze) else CircularProgressIndicator(color = accent)
            }
            // Returning from the Column lambda skips the rest of the form until the payload has
            // loaded.
            return@Column
        }
        val mineTracks = objs(f.optJSONArray("mine"))
        val lim = f.optJSONObject("limits")
        // Falls back to 200 when either the limits object or its note key is missing.
        val maxMsg = lim?.optInt("note", 200) ?: 200

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // With no eligible own song nothing can be sent, so only this explanation is shown.
            if (mineTracks.isEmpty()) {
                Text("Для батла нужна своя песня в общем доступе с загруженным файлом. Загрузите файл в кабинете автора — и возвращайтесь.", color = haze, fontSize = 15.sp)
                return@Column
            }

            Label("Как вызвать")
            Choice(kind == "open", "Открытый вызов", "Письмо всем авторам — батл начнётся с первым, кто ответит своей песней") { kind = "open" }
            // Switching kind keeps target and targetTrack; the open path just leaves them out of
            // the request.
            Choice(kind == "direct", "Вызвать автора", "Выберите его песню — автор примет вызов или откажется") { kind = "direct" }

            if (kind == "direct") {
                Label("Соперник")
                // Suggested rivals first, then any author.
                if (target == null && rivals.isNotEmpty()) {
                    Text("Достойные соперники — близкие к вашей песне по жанру, темпу, тональности и настроению: тогда сравнивают песни, а не жанры.", color = haze, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(bottom = 6.dp))
                    for (r in rivals) {
                        // The subtitle joins author, genre and BPM, skipping blanks and a zero
                        // BPM, then puts fit on a second line, e.g. "Ann · rock · 120 BPM\nclose
                        // tempo". A tap on a rival whose uid is not in authors does nothing.
                        Choice(false, str(r, "title"),
                            listOf(str(r, "author"), str(r, "genre"), if (r.optInt("bpm") > 0) "${r.optInt("bpm")} BPM" else "")
                                .filter { it.isNotBlank() }.joinToString(" · ") + "\n" + str(r, "fit"),
                            // Picking a rival also asks to preselect that song once the author's songs load.
                            onClick = { val a = objs(f.optJSONArray("authors")).firstOrNull { it.optInt("uid") == r.optInt("uid") }; if (a != null) { wantOpp = r.optInt("id"); target = a } })
                    }
                    Text("Или любой автор:", modifier = Modifier.padding(top = 10.dp, bottom = 4.dp), color = haze, fontSize = 13.sp)
                } else if (target == null && mine == null) {
                    Text("Выберите свою песню ниже — подберём достойных соперников.", color = haze2, modifier = Modifier.padding(bottom = 6.dp), fontSize = 13.sp)
                }
                if (target == null) {
                    // Picking from the full list clears wantOpp so an earlier rival's song is not
                    // preselected, and reopens the song list.
                    for (a in objs(f.optJSONArray("authors"))) Choice(false, str(a, "name"), "@${str(a, "handle")} · ${plural(a.optInt("tracks"), "песня", "песни", "песен")}") { target = a; pickOpp = true; wantOpp = null }
                } else {
                    // Tapping the chosen author clears it and returns to the author list; the
                    // tracks effect then resets targetTracks and targetTrack.
                    Choice(true, str(target!!, "name"), "Другой автор") { target = null; wantOpp = null }
                    Label("Его песня")
                    when {
                        targetTracks == null -> CircularProgressIndicator(Modifier.size(24.dp), color = accent)
                        else -> Picker(targetTracks!!, targetTrack, pickOpp, onOpen = { pickOpp = true }, onPick = { targetTrack = it; pickOpp = false })
                    }
                }
            }

            Label("Ваша песня")
            Picker(mineTracks, mine, pickMine, onOpen = { pickMine = true }, onPick = { mine = it; pickMine = false })
            val chosenMine = mineTracks.firstOrNull { it.optInt("id") == mine }
            // The warn JSON array becomes a list of strings; a missing array gives null and no
            // warning.
            val warns = chosenMine?.optJSONArray("warn")?.let { a -> List(a.length()) { a.getString(it) } }
            if (!warns.isNullOrEmpty()) Text("⚠ В звуке этой песни: ${warns.joinToString("; ")}. В батле это слышно — может, выставить другую или перезалить файл.", color = tkOff, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp))

            Label("Пару слов к вызову (можно без них)")
            // Input longer than maxMsg is rejected whole rather than cut, so a long paste leaves
            // the field unchanged.
            OutlinedTextField(value = message, onValueChange = { if (it.length <= maxMsg) message = it },
                modifier = Modifier.fillMaxWidth(), placeholder = {
                    Text("Пара слов сопернику", color = haze2)
                }, supportingText = {
                    Text("${message.length} / $maxMsg · уходят в чат и в письма", color = haze2, fontSize = 12.sp)
                }, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = paper, unfocusedTextColor = paper, cursorColor = accent, focusedBorderColor = accent, unfocusedBorderColor = ink2))

            Spacer(Modifier.height(16.dp))
            // The open path needs only the own song, the direct path also needs the opponent song,
            // and submitting blocks a second tap.
            val canSend = mine != null && (kind == "open" || targetTrack != null) && !submitting
            Button(onClick = {
                submitting = true
                scope.launch {
                    // Network or parse failures land in the catch below, which shows a generic
                    // toast and re-enables the button.
                    try {
                        val b = JSONObject()
                        b.put("track_id", mine)
                        // The message is trimmed, and a blank one is left out of the body.
                        val m = message.trim(); if (m.isNotEmpty()) b.put("message", m)
                        if (kind == "direct") b.put("opponent_track_id", targetTrack)
                        val r = Api.call("/api/battles/new", "POST", Api.json(b))
                        // A server-reported error is shown and the button re-enabled, with no
                        // navigation.
                        if (r.has("error")) { Toast.makeText(context, str(r, "error"), Toast.LENGTH_SHORT).show(); submitting = false; return@launch }
                        // A draft reply shows the server's own message and returns to the battles
                        // tab with the stack cleared.
                        if (r.optBoolean("draft")) {
                            Toast.makeText(context, str(r, "message"), Toast.LENGTH_LONG).show()
                            Nav.main(Nav.T_BATTLES)
                        } else {
                            // A non-empty proposal_uuid picks the text saying the author will
                            // answer by mail.
                            Toast.makeText(context, if (r.optString("proposal_uuid").isNotEmpty()) "Вызов брошен — автор ответит в письме" else "Вызов брошен!", Toast.LENGTH_SHORT).show()
                            val bid = r.optInt("battle_id", 0)
                            // A positive battle_id replaces the form with that battle; zero or a
                            // missing id falls back to the battles tab.
                            if (bid > 0) Nav.openBattle(bid) else Nav.main(Nav.T_BATTLES)
                        }
                    } catch (_: Throwable) { Toast.makeText(context, "Не удалось. Попробуйте ещё раз", Toast.LENGTH_SHORT).show(); submitting = false }
                }
            }, enabled = canSend, shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent), modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text(if (submitting) "Отправляю…" else "Бросить вызов", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // The daily limit falls back to 3 when limits or per_day is missing.
            Text("Неделя голосов. Не больше ${lim?.optInt("per_day", 3) ?: 3} вызовов в сутки, с одним автором — раз в неделю.", color = haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

/**
 * Section header with extra top padding to separate the form's groups.
 */
@Composable private fun Label(t: String) = Text(t, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp), color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold)

/**
 * Radio-style row: the selected state changes the fill, the border and the inner dot, and the
 * whole row is clickable.
 */
@Composable
private fun Choice(selected: Boolean, title: String, subtitle: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(shape)
            .background(if (selected) accent.copy(alpha = 0.14f) else ink1)
            .border(1.dp, if (selected) accent else ink2, shape)
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The outer ring is drawn in every state, and the filled inner dot only when the row is
        // selected.
        Box(Modifier.size(18.dp).clip(RoundedCornerShape(50)).border(2.dp, if (selected) accent else haze2, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(9.dp).clip(RoundedCornerShape(50)).background(accent))
        }
        Spacer(Modifier.width(12.dp))
        // Weight gives the text the remaining width, so a long title is cut to one line with an
        // ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = paper, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle, such as an empty genre passed by Picker, adds no second line.
            if (subtitle.isNotBlank()) Text(subtitle, color = haze2, fontSize = 12.sp)
        }
    }
}
