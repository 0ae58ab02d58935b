package ru.dravitix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import ru.dravitix.app.chat.Msg

// Dropdown menu items for a message: optional quick-reactions row, then Reply /
// Mention / Copy / Edit / Report, each with its own gating rule.
// Every action closes the menu first.
@Composable
fun ColumnScope.MessageMenuItems(
    authed: Boolean,
    msg: Msg,
    onReply: (Msg) -> Unit,
    onMention: (String) -> Unit,
    clip: ClipboardManager,
    onEdit: (Msg) -> Unit,
    onReport: (Msg) -> Unit,
    onReact: (Msg, Int) -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // The menu state is cleared before the action runs, so it stays closed even if the action
    // throws.
    fun close(block: () -> Unit) { menuOpen.value = false; block() }

    // Quick-reactions row only for others' messages when signed in.
    if (authed && !msg.mine) {
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The reaction is shown as selected when msg.my equals its value. Only 1 and -1 are
            // sent from here.
            Reaction("👍", null, msg.my == 1) { close { onReact(msg, 1) } }
            Reaction("👎", null, msg.my == -1) { close { onReact(msg, -1) } }
        }
    }
    // Reply only for authed users (not guests).
    if (authed) MenuItem(Icons.AutoMirrored.Filled.Reply, "Ответить") { close { onReply(msg) } }
    // Mention only for someone else's message.
    if (authed && !msg.mine) MenuItem(Icons.Filled.AlternateEmail, "Упомянуть") { close { onMention(msg.author) } }
    // Copy has no auth check, so guests can use it. Blank bodies are skipped, so only non-blank
    // text reaches the clipboard.
    if (msg.body.isNotBlank()) MenuItem(Icons.Filled.ContentCopy, "Копировать") {
        close { clip.setText(AnnotatedString(msg.body)) }
    }
    // Edit only own regular messages that have text.
    if (msg.mine && msg.kind == "msg" && msg.body.isNotBlank())
        // This has no authed check and is gated by msg.mine, kind and body alone.
        MenuItem(Icons.Filled.Edit, "Изменить") { close { onEdit(msg) } }
    // Report only others' regular messages.
    if (authed && !msg.mine && msg.kind == "msg")
        MenuItem(Icons.Filled.Flag, "Пожаловаться") { close { onReport(msg) } }
}
