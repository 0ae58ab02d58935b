package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.net.Api
import ru.dravitix.app.net.Library
import ru.dravitix.app.net.Track

/** Выбор плейлиста для песни: PlaylistPicker.open(id) из листа песни и полного плеера. */
object PlaylistPicker {
    val id = MutableStateFlow<Int?>(null)
    fun open(id: Int) { this.id.value = id }
}

@Composable
internal fun PlaylistPickerHost() {
    val scope = rememberCoroutineScope()
    val id by PlaylistPicker.id.collectAsStateWithLifecycle()
    val tid = id ?: return
    val ctx = LocalContext.current
    val pls by Library.playlists.collectAsStateWithLifecycle()
    // Песня из каталога, иначе с сервера.
    val t by produceState<Track?>(Library.track(tid), tid) { if (value == null) value = runCatching { Api.track(tid) }.getOrNull() }
    var name by remember { mutableStateOf("") }
    LaunchedEffect(tid) { runCatching { Library.loadPlaylists() } }
    val close = { PlaylistPicker.id.value = null }
    AlertDialog(
        onDismissRequest = close,
        containerColor = ink1,
        title = { Text("В плейлист", color = paper) },
        text = {
            Column {
                pls.forEach { p ->
                    val has = tid in p.trackIds
                    Text((if (has) "✓ " else "") + p.name, color = if (has) haze else paper, fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !has && t != null) {
                            act(scope, ctx) { addTrackToPlaylist(p, t!!); toast(ctx, "Добавлено в «${p.name}»"); close() }
                        }.padding(vertical = 10.dp))
                }
                OutlinedTextField(name, { name = it }, Modifier.padding(top = 8.dp), singleLine = true,
                    placeholder = { Text("Новый плейлист", color = haze2) })
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank() && t != null, onClick = {
                act(scope, ctx) { createPlaylistAndAddTrack(name.trim(), t!!); toast(ctx, "Добавлено в «${name.trim()}»"); close() }
            }) { Text("Создать и добавить", color = accent) }
        },
        dismissButton = { TextButton(onClick = close) { Text(Strings.cancel, color = haze) } },
    )
}
