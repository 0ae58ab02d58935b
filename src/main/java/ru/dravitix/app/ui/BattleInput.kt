/*
 * Provides a message input row whose text lives in local remembered state: typing updates it, and
 * the send button trims it, hands it to the caller and clears it. A helper picks the Russian
 * plural form of a word for a count.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BattleInput(hint: String, onSend: (String) -> Unit) {
    // Text survives recomposition and is reset only after a successful send.
    var text by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.Bottom) {
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(ink2)
                .padding(horizontal = 14.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint is drawn under the field only while nothing is typed, so it acts as a
            // placeholder.
            if (text.isEmpty()) Text(hint, color = haze2, fontSize = 15.sp)
            BasicTextField(
                value = text,
                onValueChange = { text = it.take(1000) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = paper, fontSize = 15.sp),
                maxLines = 5,
                cursorBrush = androidx.compose.ui.graphics.SolidColor(accent),
            )
        }
        IconButton(
            onClick = { text.trim().takeIf { it.isNotEmpty() }?.let { onSend(it); text = "" } },
            enabled = text.isNotBlank(),
        ) {
            // The tint follows the enabled rule, so the icon looks disabled while only blanks are
            // typed.
            Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = if (text.isNotBlank()) accent else haze2)
        }
    }
}

// Russian plural form for n: one (1, 21), few (2–4, 22–24) or many (5–20, 25…).
internal fun plural0(n: Int, one: String, few: String, many: String): String {
    val m100 = n % 100; val m10 = n % 10
    return when {
        // This is checked first so that 11–19 take many. For example, 112 gives m100 = 12 and so
        // many, although m10 = 2 alone would give few.
        m100 in 11..19 -> many
        m10 == 1 -> one
        m10 in 2..4 -> few
        else -> many
    }
}
