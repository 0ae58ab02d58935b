package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

/** Выбор плейлиста для песни: PlaylistPicker.open(id) — из полного плеера; лист песни показывает то же у себя. */
object PlaylistPicker {
    val id = MutableStateFlow<Int?>(null)
    fun open(id: Int) { this.id.value = id }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlaylistPickerHost() {
    val id by PlaylistPicker.id.collectAsStateWithLifecycle()
    val tid = id ?: return
    val close = { PlaylistPicker.id.value = null }
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ink1) { PlaylistPickerContent(tid, close) }
}

/** Плейлисты с отметкой, где песня уже есть; тап — добавить; внизу — новый плейлист с этой песней. */
@Composable
internal fun PlaylistPickerContent(tid: Int, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pls by Library.playlists.collectAsStateWithLifecycle()
    // Песня из каталога, иначе с сервера.
    val t by produceState(Library.track(tid), tid) { if (value == null) value = runCatching { Api.track(tid) }.getOrNull() }
    var name by remember { mutableStateOf("") }
    LaunchedEffect(tid) { runCatching { Library.loadPlaylists() } }
    Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 18.dp)) {
        Text("В плейлист", color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
        pls.forEach { p ->
            val has = tid in p.trackIds
            Text((if (has) "✓ " else "") + p.name, color = if (has) haze else paper, fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().clickable(enabled = !has && t != null) {
                    act(scope, ctx) { addTrackToPlaylist(p, t!!); toast(ctx, "Добавлено в «${p.name}»"); onDone() }
                }.padding(vertical = 10.dp))
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text("Новый плейлист", color = haze2) })
            Spacer(Modifier.width(8.dp))
            TextButton(enabled = name.isNotBlank() && t != null, onClick = {
                act(scope, ctx) { createPlaylistAndAddTrack(name.trim(), t!!); toast(ctx, "Добавлено в «${name.trim()}»"); onDone() }
            }) { Text("Создать", color = accent) }
        }
    }
}
