/*
 * Builds the song page for a track id. It loads the track JSON, its comments and similar tracks,
 * then lays them out in one LazyColumn under a TopBar. All per-page state is remembered with id as
 * the key, so opening another song starts blank. The loading effect is also keyed on the signed-in
 * user's id, so signing in or out runs all three loads again. Until the JSON arrives, only TopBar
 * and Loading show. The report dialog sits outside the Column and appears when SongActions sets
 * reportOpen.
 */
package ru.dravitix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track
import ru.dravitix.app.net.str
import ru.dravitix.app.player.Hub

/** Страница песни: шапка с обложкой и кнопками, ТриВ, текст, похожие и комментарии. */
@Composable
fun SongScreen(id: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = Session.me.collectAsState()
    val hub = Hub.state.collectAsState()
    val liked = Library.liked.collectAsState()
    val json = remember(id) { mutableStateOf<JSONObject?>(null) }
    val err = remember(id) { mutableStateOf<String?>(null) }
    val comments = remember(id) { mutableStateOf<List<Cmt>?>(null) }
    val similar = remember(id) { mutableStateOf<List<Pair<Track, List<String>>>>(emptyList()) }
    val lyricsAll = remember(id) { mutableStateOf(false) }
    val menu = remember(id) { mutableStateOf(false) }
    val reportOpen = remember(id) { mutableStateOf(false) }
    // Вход и выход меняют mine/can_* — страницу и комментарии перечитываем.
    LaunchedEffect(id, me.value?.id) {
        // When the track request fails, its message, or "Не получилось" if it has none, goes to
        // err for Loading to show.
        runCatching { Api.call("/api/tracks/$id") }
            .onSuccess { json.value = it }.onFailure { err.value = it.message ?: "Не получилось" }
        // Errors while loading comments are swallowed, which leaves comments as they were.
        runCatching { loadComments(id, comments) }
        loadSongSimilar(id, similar)
    }
    val j = json.value
    Column(Modifier.fillMaxSize().background(ink)) {
        // The title is empty until the JSON arrives, and SongActions receives a null j in the
        // meantime.
        TopBar(j?.str("title").orEmpty()) { SongActions(j, id, ctx, me, menu, reportOpen).Content() }
        // The return leaves only the Column lambda, so the report dialog below is still evaluated.
        // While loading, err is null.
        if (j == null) { Loading(err.value); return@Column }
        val track = remember(j) { Track.from(j) }
        // Строки-пометки вроде [Verse] в тексте на странице не показываем.
        val shownLyrics = remember(j) {
            // A line is dropped when its trimmed form starts with "[" and ends with "]". For
            // example, "  [Chorus] " goes but "[x] text" stays. An all-blank result becomes null,
            // and then the lyrics item is skipped.
            str(j, "lyrics").lines().filterNot { it.trim().let { s -> s.startsWith("[") && s.endsWith("]") } }
                .joinToString("\n").trim().ifBlank { null }
        }
        // The queue holds just the tracks of the similar list, and each SimilarTrackItem gets it
        // together with its own index.
        val queue = similar.value.map { it.first }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp)) {
            item {
                // The flag is true when the hub's current track has this id. The like state comes
                // from membership in Library.liked.
                SongItemContent(track, j, ctx, id, hub.value.track?.id == id, me, hub, id in liked.value) { t ->
                    scope.launch { Library.toggleLike(ctx, t) }
                }
            }
            item { with(SongRateItem(id)) { Content() } }
            if (shownLyrics != null) item { with(SongLyricsItem(shownLyrics, lyricsAll)) { Content() } }
            if (queue.isNotEmpty()) {
                item { SectionHead("Похожие") }
                // The "s" prefix keeps these keys apart from the comment keys in the same
                // LazyColumn, which needs keys to be unique.
                itemsIndexed(similar.value, key = { _, p -> "s" + p.first.id }) { i, (t, why) ->
                    SimilarTrackItem(t, track, queue, i, why, hub)
                }
            }
            item { CommentsHeader(comments) }
            item { CommentInputBlock(scope, ctx, id, comments, me) }
            val list = comments.value.orEmpty()
            // Each comment row is produced by invoking the result of CommentItem with the item
            // scope and the index.
            items(list.size, key = { list[it].id }) { i -> CommentItem(list, scope, ctx, comments, id, me)(this, i) }
        }
    }
    if (reportOpen.value) ReportTrackDialog(id, ctx, scope, reportOpen)
}

/** Жалоба на песню: причина и отправка (reportTrack). */
@Composable
private fun ReportTrackDialog(id: Int, ctx: Context, scope: CoroutineScope, open: MutableState<Boolean>) {
    // The reason is local to the dialog, so closing it discards the text and reopening starts
    // empty.
    val reason = remember { mutableStateOf("") }
    // Dismissing or cancelling just clears `open`. On confirm, `open` is cleared only after
    // reportTrack returns inside act.
    AlertDialog(
        onDismissRequest = { open.value = false },
        containerColor = ink1,
        title = { Text("Пожаловаться на песню", color = paper) },
        text = {
            OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(),
                placeholder = { Text("Что не так с песней?") }, minLines = 2)
        },
        confirmButton = {
            TextButton(onClick = { act(scope, ctx) { reportTrack(id, ctx, reason); open.value = false } }) {
                // The dialog uses the shared Strings labels for the report and cancel buttons.
                Text(Strings.report, color = accent)
            }
        },
        dismissButton = { TextButton(onClick = { open.value = false }) { Text(Strings.cancel, color = haze) } },
    )
}
