/*
 * Shows a track's comments. loadComments fills a nullable list state from the API, CommentRow
 * draws one comment with reactions, server-permitted actions and inline editing, and CommentInput
 * collects new text. Actions are handed to the caller through callbacks, and the rows keep only
 * the local edit draft and input text.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.dravitix.app.net.Api

/** Комментарии трека с сервера; null в состоянии — ещё не загружены. */
internal suspend fun loadComments(id: Int, comments: MutableState<List<Cmt>?>) {
    // Replaces the whole list with freshly parsed comments, built one Cmt.from per JSON object.
    comments.value = objs(Api.call("/api/tracks/$id/comments").optJSONArray("comments")).map { Cmt.from(it) }
}

/**
 * Один комментарий: автор, время, текст, реакции и то, что разрешил сервер (can_edit/can_delete/
 * can_report). Реакции — только вошедшим ([mine]); правка идёт прямо в строке.
 */
@Composable
internal fun CommentRow(
    cmt: Cmt, mine: Boolean, onReact: (Int) -> Unit, onSaveEdit: (String) -> Unit,
    onDelete: () -> Unit, onReport: () -> Unit,
) {
    // null means not editing. Keyed on the comment id, so a slot reused for another comment starts
    // out of edit mode.
    val editing = remember(cmt.id) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(cmt.avatar, null, Modifier.size(30.dp).clip(CircleShape).background(ink2),
                contentScale = ContentScale.Crop)
            Spacer(Modifier.width(9.dp))
            Text(cmt.author, color = paper, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Spacer(Modifier.width(8.dp))
            // Adds an "edited" suffix to the time when the comment was changed.
            Text(fanWhen(cmt.at) + if (cmt.edited) " · изменён" else "", color = haze2, fontSize = 12.sp, maxLines = 1)
        }
        val draft = editing.value
        // While editing, the draft field replaces the text.
        if (draft == null) Text(cmt.body, Modifier.padding(top = 6.dp), color = paper, fontSize = 15.sp, lineHeight = 21.sp)
        else OutlinedTextField(draft, { editing.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp))
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (draft != null) {
                // A blank draft is ignored. Otherwise the trimmed text is handed over and edit
                // mode closes without waiting for the result.
                Action("Сохранить") { if (draft.isNotBlank()) { onSaveEdit(draft.trim()); editing.value = null } }
                Action(Strings.cancel) { editing.value = null }
            } else {
                // Повторное нажатие той же реакции снимает её (reactToComment).
                Action("👍 ${cmt.likes}", cmt.my == 1) { if (mine) onReact(1) }
                Action("👎 ${cmt.dislikes}", cmt.my == -1) { if (mine) onReact(-1) }
                // The draft starts from the current body.
                if (cmt.canEdit) Action("изменить") { editing.value = cmt.body }
                if (cmt.canDelete) Action("удалить", onClick = onDelete)
                if (cmt.canReport) Action("пожаловаться", onClick = onReport)
            }
        }
    }
}

/**
 * Text acting as a button without a ripple, shown in the accent colour when on is true.
 */
@Composable
private fun Action(text: String, on: Boolean = false, onClick: () -> Unit) =
    Text(text, Modifier.clickableNoRipple(onClick), color = if (on) accent else haze, fontSize = 13.sp)

/** Поле нового комментария; пустой не отправляется. */
@Composable
internal fun CommentInput(onSend: (String) -> Unit) {
    val text = remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f),
            placeholder = { Text("Ваш комментарий", color = haze2) }, maxLines = 5)
        // The trimmed text is sent only if non-empty, and the field is cleared right after onSend
        // is called.
        IconButton(onClick = {
            val body = text.value.trim()
            if (body.isNotEmpty()) { onSend(body); text.value = "" }
        }) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = accent) }
    }
}
