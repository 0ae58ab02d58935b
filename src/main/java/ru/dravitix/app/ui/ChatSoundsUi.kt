/*
 * Compose UI for chat-sound settings: a speaker button shows whether sounds are on and opens a
 * dialog that hosts the toggles. Both composables read ChatSounds.cfg as state, so they redraw
 * whenever the shared config changes. Tapping a chip copies the config with one field changed,
 * stores it through ChatSounds.set and plays that sound at once as a preview.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dravitix.app.auth.Session
import ru.dravitix.app.chat.ChatSounds

// Кнопка звуков чата (иконка динамика + диалог настройки).
@Composable
fun ChatSoundButton() {
    // Collected as state so the icon and its tint switch as soon as cfg.on changes.
    val cfg by ChatSounds.cfg.collectAsState()
    // Dialog visibility is kept only here; remember keeps it across recompositions.
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) {
        Icon(
            if (cfg.on) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
            contentDescription = "Звуки чата",
            tint = if (cfg.on) paper else haze2,
        )
    }
    // The confirm button only closes the dialog, since each chip tap has already saved its choice.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text("Готово") }
            },
            title = { Text("Звуки чата") },
            text = { ChatSoundRows() },
            containerColor = ink1,
        )
    }
}

// Сами переключатели.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatSoundRows() {
    val cfg by ChatSounds.cfg.collectAsState()
    val me by Session.me.collectAsState()
    // Each triple holds the config key, a title and a hint, and the key picks which cfg field the
    // row reads and writes.
    val rows = listOf(
        Triple("join", "Кто-то зашёл в чат", "когда растёт «в чате N»"),
        Triple("any", "Новое сообщение", "любое чужое сообщение"),
        Triple("me", "Сообщение мне", "упоминание, ответ на ваше, комментарий к вашей песне"),
    )
    rows.forEach { (key, label, hint) ->
        val current = when (key) { "join" -> cfg.join; "any" -> cfg.any; else -> cfg.me }
        Text(
            label,
            color = paper, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
        Text(hint, color = haze2, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(top = 6.dp)) {
            // Every entry in KINDS becomes a chip, shown as selected when its value equals the
            // row's current value.
            ChatSounds.KINDS.forEach { (value, lbl) ->
                Chip(lbl, current == value) {
                    // For example, tapping a chip in the "any" row copies cfg with only any
                    // replaced, so join and me stay as they were.
                    val next = when (key) {
                        "join" -> cfg.copy(join = value)
                        "any" -> cfg.copy(any = value)
                        else -> cfg.copy(me = value)
                    }
                    // The second argument is true only when Session.me holds a user.
                    ChatSounds.set(next, me != null)
                    // сразу послушать выбранное
                    ChatSounds.play(value)
                }
            }
        }
    }
    Text("Звук идёт, пока приложение открыто: опрос чата раз в 20 секунд. Музыку не приглушает.",
        color = haze2, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
}
