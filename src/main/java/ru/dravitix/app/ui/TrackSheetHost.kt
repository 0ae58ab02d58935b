/*
 * Shows a modal bottom sheet of track actions while TrackSheet.req holds a request, and nothing
 * while it is null. The sheet has three pages chosen by a local `page` value keyed on the request:
 * the action list, a playlist picker and a report form. Picking the playlist or report item
 * switches the page without closing the sheet. Most list actions go through then(), which closes
 * the sheet via closeTrackSheetHost before running the action. PlaylistPickerHost is composed
 * first on every pass, whether or not a request exists.
 */
package ru.dravitix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.PlaylistRemove
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.BASE
import ru.dravitix.app.net.Offline
import ru.dravitix.app.net.Track

/** Лист действий с песней поверх всех экранов; выбор плейлиста и жалоба открываются в нём же. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackSheetHost() {
    PlaylistPickerHost()
    // Scope above the early return: it outlives the sheet, so an action started there finishes.
    val scope = rememberCoroutineScope()
    // The request is collected with lifecycle awareness, and a null value means no sheet.
    val r by TrackSheet.req.collectAsStateWithLifecycle()
    // Everything below needs a request. The scope created above stays in composition even when
    // this returns early.
    val req = r ?: return
    val t = req.track
    val ctx = LocalContext.current
    val me by Session.me.collectAsStateWithLifecycle()
    val saved by Offline.saved.collectAsStateWithLifecycle()
    // Because `page` is keyed on req, every new request opens on the action list.
    var page by remember(req) { mutableStateOf<String?>(null) }   // null — пункты; "pl" — плейлисты; "report" — жалоба
    // For track id 42 the link is "$BASE/t/42". Share and the browser use this full link, while
    // the QR code gets only the "/t/42" path.
    val link = "$BASE/t/${t.id}"
    // Каждый пункт сначала закрывает лист, затем делает своё.
    fun then(block: () -> Unit) { closeTrackSheetHost(); block() }
    // Swiping the sheet away or tapping outside it calls TrackSheetHostClose. The sheet always
    // opens fully expanded.
    ModalBottomSheet(onDismissRequest = TrackSheetHostClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ink1) {
        when (page) {
            "pl" -> PlaylistPickerContent(t.id, TrackSheetHostClose)
            "report" -> ReportForm(t)
            else -> Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
                // The header shows a 48 dp cropped cover with the title and author, each cut to
                // one line.
                Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(t.cover, null, Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(ink2),
                        contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(t.title, color = paper, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(t.author, color = haze, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The shared text is "title — author" together with the track link.
                SheetItem(Icons.Filled.Share, "Поделиться") { then { ctx.share("${t.title} — ${t.author}", link) } }
                SheetItem(Icons.Filled.QrCode2, "QR-код песни") { then { Qr.show("/t/${t.id}", t.title) } }
                SheetItem(Icons.AutoMirrored.Filled.OpenInNew, "Открыть в браузере") {
                    then { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                }
                // Only signed-in users see this item. It keeps the sheet open and swaps to the
                // playlist page.
                if (me != null) SheetItem(Icons.AutoMirrored.Filled.PlaylistAdd, "В плейлист…") { page = "pl" }
                // Removal appears only when the request carries a playlistId, which means the
                // sheet was opened from a playlist.
                req.playlistId?.let { pid ->
                    SheetItem(Icons.Filled.PlaylistRemove, "Убрать из плейлиста") {
                        // The sheet closes first, and removal then runs through act on the outer
                        // scope.
                        then { act(scope, ctx) { removeFromPlaylistAction(pid, t) } }
                    }
                }
                // Membership in Offline.saved decides which of the two items is shown. Removal
                // runs on offlineScope with a single-id list.
                if (t.id in saved) SheetItem(Icons.Filled.CloudOff, "Убрать из офлайна") {
                    then { offlineScope.launch { Offline.remove(listOf(t.id)) } }
                }
                else SheetItem(Icons.Filled.CloudDownload, "Сохранить офлайн") { then { saveOffline(ctx, scope, listOf(t)) } }
                // Жаловаться можно вошедшему и не на свою песню.
                if (me != null && t.userId != me?.id) SheetItem(Icons.Filled.Flag, Strings.report) { page = "report" }
            }
        }
    }
}

/**
 * A full-width clickable row with a 22 dp hazy icon and a label, used for every item on the list
 * page.
 */
@Composable
private fun SheetItem(icon: ImageVector, label: String, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 13.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(icon, null, tint = haze, modifier = Modifier.size(22.dp))
    Spacer(Modifier.width(16.dp))
    Text(label, color = paper, fontSize = 15.sp)
}

/** Жалоба на песню: причина своими словами. */
@Composable
private fun ReportForm(t: Track) {
    // The reason text is local to the form, so it resets whenever the form leaves composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 18.dp)) {
        Text("Пожаловаться на «${t.title}»", color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth().padding(vertical = 10.dp),
            placeholder = { Text("Что не так с песней?", color = haze2) })
        Row {
            Spacer(Modifier.weight(1f))
            // Cancel closes the whole sheet instead of returning to the action list.
            TextButton(onClick = TrackSheetHostClose) { Text(Strings.cancel, color = haze) }
            // Send stays disabled while the reason is blank. The sheet closes only after
            // reportTrack returns inside act.
            TextButton(enabled = reason.value.isNotBlank(), onClick = {
                act(scope, ctx) { reportTrack(t.id, ctx, reason); closeTrackSheetHost() }
            }) { Text("Отправить", color = accent) }
        }
    }
}
