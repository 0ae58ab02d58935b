/*
 * Loads a track's comments from the comments endpoint, lists them, and lets a signed-in user post
 * one. The list state is null while loading and empty when the load fails or returns no comments.
 * Both the list and the draft are keyed on trackId, so switching tracks starts from blank. After a
 * post, the draft is cleared and load() runs again, so the list and onCount follow the server.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api

/** Комментарии трека в шторке полного плеера; [onCount] получает их число после каждой загрузки. */
@Composable
fun SongComments(trackId: Int, onCount: (Int) -> Unit) {
    val me by Session.me.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var list by remember(trackId) { mutableStateOf<List<Cmt>?>(null) }
    var text by remember(trackId) { mutableStateOf("") }
    suspend fun load() {
        // Each element of the "comments" array goes through Cmt.from, and onCount fires only when
        // this whole step succeeds.
        list = objs(Api.call("/api/tracks/$trackId/comments").optJSONArray("comments")).map(Cmt::from)
        onCount(list!!.size)
    }
    // A failed load sets an empty list without calling onCount, so an error shows the "no comments
    // yet" text instead of spinning forever.
    LaunchedEffect(trackId) { runCatching { load() }.onFailure { list = emptyList() } }
    Column(Modifier.fillMaxWidth()) {
        val l = list
        // The three cases are: null means loading, empty means the placeholder text, and anything
        // else renders one author/body column per comment.
        when {
            l == null -> Loading()
            l.isEmpty() -> Text("Комментариев пока нет — будьте первым", color = haze, fontSize = 14.sp)
            else -> for (c in l) Column(Modifier.padding(vertical = 6.dp)) {
                Text(c.author, color = paper, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(c.body, color = paper.copy(alpha = 0.9f), fontSize = 14.sp)
            }
        }
        // For a guest, tapping the prompt closes the full player, clears Nav and switches
        // currentTab to 4.
        if (me == null) Text("Войдите, чтобы написать комментарий", color = accent, fontSize = 14.sp,
            modifier = Modifier.padding(top = 12.dp).clickableNoRipple { FullPlayer.open.value = false; Nav.clear(); currentTab.value = 4 })
        else Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Комментарий") })
            // Send stays disabled while the draft is blank, and the body goes out trimmed.
            IconButton(enabled = text.isNotBlank(), onClick = {
                act(scope, ctx) {
                    Api.call("/api/tracks/$trackId/comments", "POST", Api.json(JSONObject().put("body", text.trim())))
                    // The draft is cleared only after the POST returns without throwing, and then
                    // the list is fetched again.
                    text = ""; load()
                }
            }) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = accent) }
        }
    }
}
