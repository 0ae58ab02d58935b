package ru.dravitix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.flow.MutableStateFlow
import ru.dravitix.app.auth.Session
import ru.dravitix.app.net.Library

/** «＋ Плейлист» из полного плеера: выбрать плейлист для трека или завести новый. */
object PlaylistPicker {
    val forTrack = MutableStateFlow<Int?>(null)
    suspend fun open(id: Int) {
        forTrack.value = id
        if (Session.me.value != null) runCatching { Library.loadPlaylists() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistPickerHost() {
    val id = PlaylistPicker.forTrack.collectAsState().value ?: return
    val lists by Library.playlists.collectAsState()
    val me by Session.me.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    fun close() { PlaylistPicker.forTrack.value = null }
    ModalBottomSheet(onDismissRequest = ::close, containerColor = ink1) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 28.dp)) {
            Text("Добавить в плейлист", color = paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (me == null) {
                Text("Войдите, чтобы собирать плейлисты", color = haze, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                return@Column
            }
            for (p in lists) Text(
                p.name + if (id in p.trackIds) "  ✓" else "", color = paper, fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().clickable {
                    act(scope, ctx) { Library.addTo(p.id, id); toast(ctx, "Добавлено в «${p.name}»"); close() }
                }.padding(vertical = 12.dp))
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("Новый плейлист") })
                TextButton(enabled = name.isNotBlank(), onClick = {
                    act(scope, ctx) { Library.addTo(Library.createPlaylist(name.trim()), id); toast(ctx, "Плейлист «${name.trim()}» создан"); close() }
                }) { Text("Создать", color = accent) }
            }
        }
    }
}
