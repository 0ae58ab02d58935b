/*
 * Renders the battle's "cmp" text as a small centered caption spanning the full width, 12 dp below
 * the preceding content, in the haze2 color.
 */
package ru.dravitix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.dravitix.app.net.str

@Composable
internal fun BattleCmpLabel(b: JSONObject) {
    // The 17 sp line height over 12 sp text adds spacing when the caption wraps.
    Text(
        text = str(b, "cmp"),
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        color = haze2,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 17.sp,
    )
}
